/*
 * Logs out through the repository, then reports it through onToast.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.ForumRepository

// 退出登录后提示一句
internal suspend fun logoutWithToast(repo: ForumRepository, onToast: (String) -> Unit) {
    repo.logout()
    onToast("已退出登录")
}
