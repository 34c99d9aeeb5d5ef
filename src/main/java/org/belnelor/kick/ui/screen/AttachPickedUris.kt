/*
 * Converts picked files to attachments one by one on the IO dispatcher and adds each to the
 * pending list while a shared character budget allows.
 */
package org.belnelor.kick.ui.screen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.uriToAttachment
import org.belnelor.kick.data.Attachment

/** 把挑好的文件逐个在 IO 线程转成附件塞进待带列表；加上去会超出附件预算的跳过并提示。 */
internal suspend fun attachPickedUris(
    pendingAttachments: SnapshotStateList<Attachment>,
    uris: List<Uri>,
    context: Context,
    settings: SettingsState,
    onToast: (String) -> Unit,
) {
    // Starts from what is already pending, so the limit covers the whole set, not just this pick.
    var budget = pendingAttachments.sumOf { it.budgetChars }
    for (uri in uris) {
        withContext(Dispatchers.IO) { uriToAttachment(context, uri, settings.imageQuality) }
            .onSuccess {
                // Checked per file: with 900000 used, a 20000 file fits (920000), a later 5000 is
                // skipped (925000), yet a 1000 one still fits (921000).
                if (budget + it.budgetChars > 921600) {
                    onToast("「${it.name}」加上去就超了")
                } else {
                    pendingAttachments.add(it)
                    budget += it.budgetChars
                }
            }
            .onFailure { onToast(it.message ?: "这个文件读不了") }
    }
}
