/*
 * Shared top-level composable lambdas, a small close icon and an empty slot, each created once
 * when first used.
 */
package org.belnelor.kick.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 14dp keeps it smaller than the 24dp Material icon default.
 */
internal val removeThumbIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "移除",
            modifier = Modifier.size(14.dp),
        )
    }
/**
 * Draws nothing and fills a required slot.
 */
internal val emptyContent: @Composable () -> Unit = {}
