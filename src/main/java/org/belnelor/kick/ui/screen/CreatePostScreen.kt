package org.belnelor.kick.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.data.Post
import org.belnelor.kick.ui.component.AlwaysLabelField
import org.belnelor.kick.ui.component.tagIcon
import org.belnelor.kick.ui.theme.LocalSettings
import org.belnelor.kick.ui.screen.CreatePostScreenComposables as S

/** 发帖 / 改帖：标题、正文、标签（可现建）、附件；公告、置顶只给管理员。editingPost 非空即编辑它。 */
@Composable
fun CreatePostScreen(
    onPostSuccess: () -> Unit,
    onBack: () -> Unit,
    onShowTip: (String) -> Unit,
    isTab: Boolean = false,
    editingPost: Post? = null,
) {
    val repo = LocalRepo.current
    val settings = LocalSettings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember(editingPost) { mutableStateOf(editingPost?.title.orEmpty()) }
    var content by remember(editingPost) { mutableStateOf(editingPost?.content.orEmpty()) }
    val picked = remember(editingPost) { editingPost?.tags.orEmpty().toMutableStateList() }
    val pending = remember(editingPost) { editingPost?.attachments.orEmpty().toMutableStateList() }
    var announce by remember { mutableStateOf(false) }
    var pinned by remember { mutableStateOf(false) }
    var newTag by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { attachPickedUris(pending, uris, context, settings, onShowTip) }
    }
    val publish: () -> Unit = {
        confirm = false
        scope.launch {
            (if (editingPost != null) repo.updatePost(editingPost, title, content, picked.toList(), pending.toList())
            else repo.createPost(title, content, picked.toList(), pending.toList(), announce, pinned))
                .onSuccess { onShowTip(if (editingPost != null) "改好了" else "发布成功"); onPostSuccess() }
                .onFailure { onShowTip(it.message ?: "发布失败") }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = S.titleText,
                navigationIcon = { if (!isTab) IconButton(onClick = onBack, content = S.backIcon) },
            )
        },
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                S.headerIcon()
                Text(if (editingPost != null) "编辑帖子" else "发新帖", style = MaterialTheme.typography.titleLarge)
            }
            AlwaysLabelField(value = title, onValueChange = { title = it }, label = "标题", singleLine = true, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large)
            AlwaysLabelField(value = content, onValueChange = { content = it }, label = "正文", singleLine = false,
                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp), shape = MaterialTheme.shapes.large)
            // 选标签：点一下选中，再点取消
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repo.tags.forEach { tag ->
                    FilterChip(
                        selected = tag.id in picked,
                        onClick = { if (!picked.remove(tag.id)) picked.add(tag.id) },
                        label = { Text(tag.name) },
                        leadingIcon = { Icon(tagIcon(tag.icon), null, Modifier.size(16.dp), tint = parseHexColor(tag.color)) },
                    )
                }
                AssistChip(onClick = { newTag = true }, label = S.newTagChipLabel, leadingIcon = S.newTagChipIcon)
            }
            OutlinedButton(onClick = { picker.launch("*/*") }, content = S.attachFileButtonContent)
            if (pending.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = pending.size,
                    key = ItemKeyAt({ System.identityHashCode(it) }, pending),
                    contentType = ItemContentTypeAt({ null }, pending),
                ) { AttachmentItem(it, pending, pending) }
            }
            if (repo.me?.isAdmin == true && editingPost == null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Switch(checked = announce, onCheckedChange = { announce = it }); Text("公告")
                    Switch(checked = pinned, onCheckedChange = { pinned = it }); Text("置顶")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isTab) TextButton(onClick = onBack, content = S.backToHomeButtonContent)
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = {
                        if (title.isBlank() || content.isBlank()) onShowTip("标题和正文都不能空着")
                        else if (settings.confirmBeforePost) confirm = true else publish()
                    },
                    content = S.publishButtonText,
                )
            }
        }
    }
    if (newTag) {
        TagEditorDialog(
            title = "新建标签", initialName = "",
            onDismiss = { newTag = false },
            onConfirm = { name, color, icon ->
                newTag = false
                scope.launch { createTagAndSelect(repo, name, color, icon, picked, onShowTip) }
            },
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = S.confirmPublishTitle,
            confirmButton = { Button(onClick = publish, content = S.publishButtonText) },
            dismissButton = { TextButton(onClick = { confirm = false }, content = S.keepEditingButtonText) },
        )
    }
}
