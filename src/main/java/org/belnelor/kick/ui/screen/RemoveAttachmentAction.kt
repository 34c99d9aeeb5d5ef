package org.belnelor.kick.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.belnelor.kick.data.Attachment

// Removes one attachment from the post's attachment list.
internal class RemoveAttachmentAction(
    private val attachments: SnapshotStateList<Attachment>,
    private val attachment: Attachment,
) : () -> Unit {
    override fun invoke() {
        // Removes only the first element equal to attachment, and does nothing if it is already
        // gone.
        attachments.remove(attachment)
    }
}
