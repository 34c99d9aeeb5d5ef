/*
 * Serves as a (String) -> Unit: invoke hands the message to showSnackbar inside a coroutine on
 * scope and returns at once.
 */
package org.belnelor.kick.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PluginsToast(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }
}
