/*
 * Saves edited profile fields through the repository, then toasts the outcome and navigates back
 * only when the save succeeds.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun editProfileSubmit(
    repository: ForumRepository,
    name: MutableState<String>,
    bio: MutableState<String>,
    avatar: MutableState<String>,
    email: MutableState<String>,
    gender: MutableState<String>,
    onToast: (String) -> Unit,
    onBack: () -> Unit,
    busy: MutableState<Boolean>
) {
    // Name, bio and email are trimmed first, so "  Ann " is sent as "Ann"; avatar and gender are
    // passed as they are.
    val result = repository.updateProfile(
        name.value.trim(),
        bio.value.trim(),
        avatar.value,
        email.value.trim(),
        gender.value
    )
    result.onSuccess {
        onToast("已保存")
        onBack()
    }.onFailure { error ->
        onToast(error.message ?: "保存失败")
    }
    // Cleared after either outcome, once the repository call has returned.
    busy.value = false
}
