package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.data.Post
import org.belnelor.kick.data.User
import org.belnelor.kick.ui.screen.OtherProfileScreenComposables as S

/** 别人的主页：username 是作者的 uuid；资料、帖子和评论都现从服务器取。 */
@Composable
fun OtherProfileScreen(username: String, onClose: () -> Unit, onOpenPost: (Post) -> Unit, onMessage: (String) -> Unit) {
    val repo = LocalRepo.current
    var user by remember(username) { mutableStateOf<User?>(null) }
    var posts by remember(username) { mutableStateOf<List<Post>>(emptyList()) }
    var comments by remember(username) { mutableStateOf<List<Comment>>(emptyList()) }
    LaunchedEffect(username) {
        try {
            user = repo.api.getUser(username)
            posts = repo.api.listPosts(username)
            comments = repo.api.listCommentsByAuthor(username)
        } catch (e: Exception) {
            if (e !is CancellationException) onMessage(e.message ?: "加载失败")
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(user?.name.orEmpty()) }, navigationIcon = { IconButton(onClick = onClose, content = S.backIcon) })
    }) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            user?.let { u -> item { UserCard(u) } }
            profileLists(repo, posts, comments, onOpenPost, onMessage, S.articleIcon, S.postsTitle, S.emptyPostsItem,
                S.chatBubbleIcon, S.commentsTitle, S.emptyCommentsItem, S.shutdownNoticeItem)
        }
    }
}
