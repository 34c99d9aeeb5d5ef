/*
 * Supplies a no-op RowScope lambda for slots that demand row content.
 */
package org.belnelor.kick.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
