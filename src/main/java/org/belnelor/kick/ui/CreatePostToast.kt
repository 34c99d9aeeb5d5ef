/*
 * Launches one coroutine per message on scope; showSnackbar suspends until dismissed, so several
 * messages are shown one after another.
 */
package org.belnelor.kick.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreatePostToast(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }
}
