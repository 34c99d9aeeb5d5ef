/*
 * Runs one login or registration through the repository, chosen by the register flag, then reports
 * the outcome through onToast and clears the busy flag.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun submitAuth(
    repo: ForumRepository,
    registerState: MutableState<Boolean>,
    uidState: MutableState<String>,
    nameState: MutableState<String>,
    passwordState: MutableState<String>,
    emailState: MutableState<String>,
    genderState: MutableState<String>,
    bioState: MutableState<String>,
    avatarState: MutableState<String>,
    keyState: MutableState<String>,
    onToast: (String) -> Unit,
    onDone: () -> Unit,
    busyState: MutableState<Boolean>,
) {
    // Identifying text fields are trimmed before registration, but the password, gender and avatar
    // are passed exactly as entered.
    val result = if (registerState.value) {
        repo.register(
            uidState.value.trim(),
            nameState.value.trim(),
            passwordState.value,
            emailState.value.trim(),
            genderState.value,
            bioState.value.trim(),
            avatarState.value,
        )
    } else {
        // Login sends the trimmed key together with the untrimmed password.
        repo.login(keyState.value.trim(), passwordState.value)
    }
    // onDone runs only on success, after the welcome toast.
    result.onSuccess { u ->
        onToast(if (registerState.value) "欢迎加入，${u.name}" else "欢迎回来，${u.name}")
        onDone()
    }
    // The repository's error message wins; the generic text appears only when the exception
    // carries no message.
    result.onFailure { e ->
        onToast(e.message ?: if (registerState.value) "注册失败" else "登录失败")
    }
    // Reset after either outcome, once the toast and callbacks have run.
    busyState.value = false
}
