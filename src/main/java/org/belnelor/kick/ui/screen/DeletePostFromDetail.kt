/*
 * Deletes the shown post; only on success does it confirm and navigate back, otherwise the page
 * stays and shows the reason.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post

/** 删帖：成功就提示并返回上一页，失败提示原因。 */
internal suspend fun deletePostFromDetail(
    repo: ForumRepository,
    live: Post,
    onToast: (String) -> Unit,
    onBack: () -> Unit,
) {
    repo.deletePost(live.id)
        .onSuccess {
            onToast("帖子已删除")
            onBack()
        }
        .onFailure { onToast(it.message ?: "删除失败") }
}
