package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post

@Composable
private fun LazyItemScope.CommentListItem(
    i: Int,
    comments: List<Comment>,
    onOpenPost: (org.belnelor.kick.data.Post) -> Unit,
    onToast: (String) -> Unit,
    repo: ForumRepository,
) {
    val comment = comments[i]
    // 按 postId 从 posts 中查找原帖，取其标题与 Post 对象
    val postId = comment.postId
    // Redone when the postId or repo.posts changes, so a post that arrives later is found.
    val post = remember(postId, repo.posts) { repo.posts.firstOrNull { it.id == postId } }
    val title = post?.title.orEmpty()
    // When no post matched, the title is empty and a click shows a toast.
    CommentCard(comment, postTitle = title, onClick = {
        if (post != null) onOpenPost(post) else onToast("原帖子不在列表里了")
    })
}
