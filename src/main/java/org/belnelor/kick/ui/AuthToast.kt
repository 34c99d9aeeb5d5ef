/*
 * Turns a plain message callback into a snackbar: invoke starts a coroutine on scope and returns
 * before the snackbar is shown.
 */
package org.belnelor.kick.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AuthToast(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }
}
