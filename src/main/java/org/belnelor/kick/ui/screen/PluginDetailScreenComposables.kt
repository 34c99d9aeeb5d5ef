/*
 * Provides fixed composable pieces for a plugin detail screen: a back icon, semibold titleSmall
 * headings for the tabs and cards sections as lazy-list items, and a card whose text says the
 * plugin declares neither. Each lambda is created once as a property of a singleton object.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.belnelor.kick.ui.component.SectionCard

internal object PluginDetailScreenComposables {
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    val tabsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text("页签", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }

    val cardsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text("卡片", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }

    /**
     * Kept as a plain lambda with no receiver so noExtensionCardItem can call it inside
     * SectionCard's content block; onSurfaceVariant sets the text apart from the headings.
     */
    val noExtensionBody: @Composable () -> Unit = {
        Text(
            text = "这个插件没有声明页签或卡片，它可能只是给论坛加了别的能力（比如后台逻辑）。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Nests noExtensionBody inside a SectionCard titled with the same message, using the Extension
     * icon.
     */
    val noExtensionCardItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard("没有界面扩展", Icons.Filled.Extension) { noExtensionBody() }
    }
}
