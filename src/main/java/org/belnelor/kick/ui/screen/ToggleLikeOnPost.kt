/*
 * Passes the whole post to the repository to flip its like state; only failures reach the UI, as a
 * toast.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post

/** 点赞 / 撤销点赞，失败时提示原因。 */
internal suspend fun toggleLikeOnPost(
    repo: ForumRepository,
    live: Post,
    onToast: (String) -> Unit,
) {
    repo.toggleLike(live)
        .onFailure { onToast(it.message ?: "操作失败") }
}
