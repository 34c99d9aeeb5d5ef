/*
 * Sends the old and new password held in UI state to the repository, toasts the result, goes back
 * only on success, and clears the busy flag.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun changePasswordSubmit(
    repository: ForumRepository,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    onToast: (String) -> Unit,
    onBack: () -> Unit,
    busy: MutableState<Boolean>
) {
    val result = repository.changePassword(oldPassword.value, newPassword.value)
    result.onSuccess {
        onToast("密码已修改")
        onBack()
    }.onFailure { error ->
        onToast(error.message ?: "修改失败")
    }
    // Runs after both branches, so busy is cleared whether the change succeeded or failed.
    busy.value = false
}
