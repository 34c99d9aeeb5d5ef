/*
 * Deletes a comment through the repository and removes it from the shared list only after success.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.ForumRepository

/** 删一条评论：调删评论，成功就在列表里拿掉。 */
internal suspend fun deleteCommentFromList(
    repo: ForumRepository,
    comment: Comment,
    comments: MutableState<List<Comment>>,
    onToast: (String) -> Unit,
) {
    repo.deleteComment(comment.id)
        .onSuccess {
            // Drops every entry with that id; the list is unchanged if none match.
            comments.value = comments.value.filter { it.id != comment.id }
        }
        .onFailure { onToast(it.message ?: "删除失败") }
}
