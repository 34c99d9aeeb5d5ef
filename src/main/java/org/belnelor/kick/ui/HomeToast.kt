/*
 * Posts each message to the snackbar through a coroutine on scope; if scope is cancelled, pending
 * and visible messages are dropped.
 */
package org.belnelor.kick.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeToast(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }
}
