/*
 * Asks the repository to delete the account with the entered password and updates dialog state and
 * toasts from the result.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun deleteAccountSubmit(
    repository: ForumRepository,
    password: MutableState<String>,
    onToast: (String) -> Unit,
    deleteOpen: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    val result = repository.deleteAccount(password.value)
    result.onSuccess {
        // On success only the dialog is closed; deleting is not reset here, unlike the failure
        // branch.
        deleteOpen.value = false
        onToast("账号已注销")
    }.onFailure { error ->
        deleting.value = false
        onToast(error.message ?: "注销失败")
    }
}
