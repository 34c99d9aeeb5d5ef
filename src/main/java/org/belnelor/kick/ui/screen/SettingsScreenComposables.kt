/*
 * Holds fixed composable lambdas that the settings screen passes into slot parameters, so each
 * slot is built once as a val instead of as a new lambda at every call site. Plain text slots take
 * no receiver, while button contents are RowScope extensions, which matches the content slot shape
 * of Material 3 buttons. The three icon-plus-label contents share one layout: an 18 dp icon, an 8
 * dp gap, then the label.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable slots (titles, navigation icon, button contents) of the settings screen.
internal object SettingsScreenComposables {

    internal val titleText: @Composable () -> Unit = {
        Text("\u8bbe\u7f6e")
    }

    /**
     * The description is set because this icon stands alone in its button, so screen readers have
     * no other text to announce.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u8fd4\u56de",
        )
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u5b58")
    }

    internal val defaultButtonText: @Composable RowScope.() -> Unit = {
        Text("\u9ed8\u8ba4")
    }

    /**
     * The description is null because the label beside the icon already names the action, so
     * screen readers do not read it twice.
     */
    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("\u9000\u51fa\u767b\u5f55")
    }

    internal val clearCacheButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("\u6e05\u7406\u672c\u5730\u7f13\u5b58")
    }

    /**
     * This label is SemiBold, unlike the other two icon-plus-label contents.
     */
    internal val restoreDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Restore,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
