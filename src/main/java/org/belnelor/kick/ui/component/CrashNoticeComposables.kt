/*
 * Icon and text lambdas for a crash notice, kept as top-level vals so each is created once.
 */
package org.belnelor.kick.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val crashNoticeCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "知道了")
    }
/**
 * The RowScope receiver matches row-scoped content, as in a button.
 */
internal val crashNoticeClearText: @Composable RowScope.() -> Unit = {
            Text("清掉")
        }
