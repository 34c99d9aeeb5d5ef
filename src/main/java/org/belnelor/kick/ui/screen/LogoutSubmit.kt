/*
 * Runs logoutWithToast with the repository and toast callback, then clears the working flag after
 * it returns.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

internal suspend fun logoutSubmit(
    repository: ForumRepository,
    onToast: (String) -> Unit,
    working: MutableState<Boolean>
) {
    logoutWithToast(repository, onToast)
    working.value = false
}
