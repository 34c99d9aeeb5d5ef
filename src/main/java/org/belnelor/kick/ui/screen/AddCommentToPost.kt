/*
 * Sends a comment and its attachments through the repository, then on success merges the returned
 * comment into the shared list and clears the input and pending attachments.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.belnelor.kick.data.Attachment
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post

/** 发评论：把评论和本次待带的附件交走，成功就追加到列表、清空输入和附件条；最后复位发送状态。 */
internal suspend fun addCommentToPost(
    repo: ForumRepository,
    live: Post,
    text: String,
    atts: List<Attachment>,
    pendingAttachments: SnapshotStateList<Attachment>,
    comments: MutableState<List<Comment>>,
    input: MutableState<String>,
    onToast: (String) -> Unit,
    sending: MutableState<Boolean>,
) {
    repo.addComment(live.id, text, atts)
        .onSuccess {
            // Appending then deduplicating by id leaves one entry if that comment is already
            // listed; distinctBy keeps the earlier copy.
            comments.value = (comments.value + it).distinctBy { c -> c.id }
            input.value = ""
            pendingAttachments.clear()
        }
        .onFailure { onToast(it.message ?: "发送失败") }
    // Runs after either outcome, so the sending flag is reset on failure too.
    sending.value = false
}
