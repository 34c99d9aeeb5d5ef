/*
 * Deletes a tag through the repository, then toasts a fixed success text or the failure's message,
 * with a fallback when that message is null.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Tag

internal suspend fun deleteTagAction(repo: ForumRepository, tag: Tag, onToast: (String) -> Unit) {
    repo.deleteTag(tag).onSuccess { onToast("已删除") }
        .onFailure { onToast(it.message ?: "删除失败") }
}
