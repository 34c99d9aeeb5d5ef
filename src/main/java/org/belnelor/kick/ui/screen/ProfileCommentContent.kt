/*
 * Renders one comment row of a lazy list by index, pairing the comment with its post's title and
 * an open-or-toast action, then handing both to CommentCard.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post

internal class ProfileCommentContent(
    private val items: List<Comment>,
    private val onOpenPost: (Post) -> Unit,
    private val onToast: (String) -> Unit,
    private val repo: ForumRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        val targetPostId = comment.postId
        // Looked up again when the postId or repo.posts changes, so a post that arrives later is found.
        val targetPost = remember(targetPostId, repo.posts) { repo.posts.firstOrNull { it.id == targetPostId } }
        // Blank title while the target post is not in repo.posts.
        val postTitle = targetPost?.title.orEmpty()
        // Rebuilt only when the post or a callback changes.
        val action = remember(targetPost, onOpenPost, onToast) { OpenPostOrToastAction(targetPost, onOpenPost, onToast) }
        CommentCard(comment, postTitle, action)
    }
}
