package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun logoutSubmit(
    repository: ForumRepository,
    onToast: (String) -> Unit,
    working: MutableState<Boolean>
) {
    // No result is checked here; the toast shows once logout returns.
    repository.logout()
    onToast("已退出登录")
    working.value = false
}
