/*
 * Each invoke launches its own coroutine on scope; showSnackbar suspends until dismissed, so
 * messages appear one at a time.
 */
package org.belnelor.kick.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OtherProfileToast(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }
}
