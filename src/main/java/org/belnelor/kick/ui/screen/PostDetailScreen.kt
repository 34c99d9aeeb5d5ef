package org.belnelor.kick.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.belnelor.kick.data.Attachment
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.data.Post
import org.belnelor.kick.ui.component.DataUrlImage
import org.belnelor.kick.ui.component.PressableCard
import org.belnelor.kick.ui.component.UserAvatar
import org.belnelor.kick.ui.component.tapHaptic
import org.belnelor.kick.ui.theme.LocalSettings

/**
 * 帖子详情：正文、附件、点赞、评论。自己的帖子能改（onOpenPost 带它去发帖页）能删，
 * 自己的评论能删，管理员都能删；点作者看主页，点附件开查看器。
 */
@Composable
fun PostDetailScreen(
    post: Post,
    onClose: () -> Unit,
    onOpenPost: (Post) -> Unit,
    onOpenUser: (String) -> Unit,
    onMessage: (String) -> Unit,
) {
    val repo = LocalRepo.current
    val settings = LocalSettings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 仓库里的最新一份（点赞、浏览数跟着变）；不在列表里时用传进来的。
    val live = repo.posts.firstOrNull { it.id == post.id } ?: post
    val comments = remember(post.id) { mutableStateOf<List<Comment>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val pending = remember { mutableStateListOf<Attachment>() }
    var viewing by remember { mutableStateOf<Pair<List<Attachment>, Int>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val me = repo.me
    val canDelete = { uuid: String -> me != null && (me.isAdmin || me.uuid == uuid) }
    // 主页画在详情之下，先关掉详情才看得到。
    val openUser = { uuid: String -> onOpenUser(uuid); onClose() }
    LaunchedEffect(post.id) {
        repo.bumpViews(live)
        // 加载期间发出的评论留在列表里；同一条只留一份。
        repo.loadComments(post.id).onSuccess { loaded -> comments.value = (loaded + comments.value).distinctBy { it.id } }.onFailure { onMessage(it.message ?: "评论加载失败") }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { attachPickedUris(pending, uris, ctx, settings, onMessage) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("帖子详情", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    if (repo.isMe(live.authorUUID)) IconButton(onClick = { onOpenPost(live) }) { Icon(Icons.Filled.Edit, "编辑") }
                    if (canDelete(live.authorUUID)) IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "删除帖子") }
                },
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(Modifier.fillMaxWidth().imePadding().padding(8.dp)) {
                    if (pending.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(pending.size, ItemKeyAt({ System.identityHashCode(it) }, pending), ItemContentTypeAt({ null }, pending)) {
                            AttachmentItem(it, pending, pending)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Filled.AttachFile, "加附件") }
                        OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("说点什么…") }, maxLines = 4)
                        IconButton(
                            enabled = !sending.value && (input.value.isNotBlank() || pending.isNotEmpty()),
                            onClick = {
                                sending.value = true
                                scope.launch { addCommentToPost(repo, live, input.value.trim(), pending.toList(), pending, comments, input, onMessage, sending) }
                            },
                        ) { Icon(Icons.AutoMirrored.Filled.Send, "发送") }
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (repo.shutdown) item(content = shutdownNoticeItem)
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.clickable { openUser(live.authorUUID) }, verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(live.authorName, live.authorAvatar, 40)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(live.authorName, style = MaterialTheme.typography.titleSmall)
                            Text("${shortTime(live.createdAt)} · ${live.views} 次浏览", style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Text(live.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    PostTags(live)
                    if (live.content.isNotBlank()) Text(live.content, style = MaterialTheme.typography.bodyLarge)
                    AttachmentThumbs(live.attachments, 96.dp) { viewing = live.attachments to it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val liked = live.likedBy(me?.uuid)
                        val haptic = tapHaptic()
                        OutlinedButton(onClick = { haptic(); scope.launch { toggleLikeOnPost(repo, live, onMessage) } }) {
                            Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (liked) "取消点赞" else "点赞")
                            Text(" ${live.likes}")
                        }
                        Spacer(Modifier.width(12.dp))
                        Text("${comments.value.size} 条评论", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            val list = comments.value
            items(list.size, ItemKeyAt({ it.id }, list), ItemContentTypeAt({ null }, list)) { i ->
                val c = list[i]
                CommentCard(
                    c, "", onClick = { openUser(c.authorUUID) },
                    onDelete = if (canDelete(c.authorUUID)) ({ scope.launch { deleteCommentFromList(repo, c, comments, onMessage) } }) else null,
                    onOpenAttachment = { viewing = c.attachments to it },
                )
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deletePostFromDetail(repo, live, onMessage, onClose) }
                }) { Text("删掉") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("算了") } },
            title = { Text("删掉这篇帖子？") },
            text = { Text("帖子和它下面的评论都会没。") },
        )
    }
    viewing?.let { (items, start) -> AttachmentViewer(items, start, onClose = { viewing = null }, onToast = onMessage) }
}

/** 评论卡片：作者、时间、内容、附件；postTitle 不空时注明是哪篇帖子下的；onDelete 给了才有删除键。 */
@Composable
internal fun CommentCard(
    comment: Comment,
    postTitle: String,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onOpenAttachment: (Int) -> Unit = {},
) {
    PressableCard(onClick, Modifier.fillMaxWidth(), elevation = 0.dp) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(comment.authorName, comment.authorAvatar, 28)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(comment.authorName, style = MaterialTheme.typography.labelLarge)
                    Text(shortTime(comment.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (onDelete != null) IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "删除评论") }
            }
            if (comment.content.isNotBlank()) Text(comment.content, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
            AttachmentThumbs(comment.attachments, 64.dp, onOpenAttachment)
            if (postTitle.isNotBlank()) {
                Text("评论于：$postTitle", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

/** 一排附件缩略图，点一个就按它的下标打开。 */
@Composable
private fun AttachmentThumbs(items: List<Attachment>, size: Dp, onOpen: (Int) -> Unit) {
    if (items.isEmpty()) return
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEachIndexed { i, a ->
            Surface(onClick = { onOpen(i) }, Modifier.size(size), shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                val cover = a.coverData
                if (cover != null) DataUrlImage(cover, Modifier.fillMaxSize(), contentDescription = a.name)
                else Box(contentAlignment = Alignment.Center) {
                    Icon(if (a.isAudio) Icons.Filled.MusicNote else Icons.Filled.InsertDriveFile, a.name)
                }
            }
        }
    }
}
