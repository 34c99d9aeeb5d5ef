/*
 * Draws the attachment at index i of attachments as a removable thumbnail, reading from
 * attachments but removing from attachmentList, so removal only shows here if attachments reflects
 * that list.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.belnelor.kick.data.Attachment
import org.belnelor.kick.ui.component.RemovableThumb

// One removable thumbnail in the attachment row; videos get a play icon overlay.
@Composable
fun LazyItemScope.AttachmentItem(
    i: Int,
    attachments: List<Attachment>,
    attachmentList: SnapshotStateList<Attachment>,
) {
    // i must be a valid index into attachments, otherwise this throws.
    val att = attachments[i]
    // remember(att) keeps one remove callback per attachment across recompositions, creating a new
    // one only when att changes.
    RemovableThumb(
        model = att.coverData,
        contentDescription = att.name,
        onRemove = remember(att) { RemoveAttachmentAction(attachmentList, att) },
        overlayIcon = if (att.isVideo) Icons.Filled.PlayArrow else null,
    )
}
