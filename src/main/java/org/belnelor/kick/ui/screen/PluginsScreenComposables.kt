/*
 * Holds the fixed composable pieces of a plugins screen as top-level lambda values: a title and
 * refresh icon, three lazy-list item bodies for a notice, loading and empty states, and the texts
 * and button labels for confirming a plugin import. Each value is built once when the file is
 * initialised, and callers pass it into the matching slot.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExtensionOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.belnelor.kick.ui.component.ShutdownNotice

val pluginsTitle: @Composable () -> Unit = {
      Text("插件")
    }

/**
 * The Chinese label is the icon's content description, which is what screen readers announce.
 */
val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "刷新")
    }

val shutdownNoticeItem: @Composable LazyItemScope.() -> Unit = {
        ShutdownNotice(true)
    }

/**
 * LoadingIndicator is an experimental Material 3 Expressive API, so this opt-in is required for
 * the lambda to compile.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Neither indicator gets a progress value, so both stay indeterminate while loading
            // goes on.
            LoadingIndicator(modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(20.dp))
            // The 40dp horizontal inset keeps the bar from touching the screen edges.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp))
        }
    }

/**
 * The 56dp vertical padding and centring match loadingItem, so the content stays in about the same
 * place when loading ends with no plugins.
 */
val emptyPluginsItem: @Composable LazyItemScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null description marks the icon as decorative, because the two texts below
                // carry the message.
                Icon(
                    imageVector = Icons.Filled.ExtensionOff,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "还没有插件",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "官方尚未发布任何插件，敬请期待。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

val importConfirmText: @Composable () -> Unit = {
          Text("要导入此插件吗？")
        }

/**
 * Tells the user that this plugin runs only in the web version, and that the Android app can show
 * its description but not run its code.
 */
val webOnlyText: @Composable () -> Unit = {
           Text("此插件仅能网页版使用。安卓端无法运行它的代码，只能看它的说明。")
         }

/**
 * The RowScope receiver matches a Material button's content slot, so the label can be passed in
 * directly.
 */
val importButtonText: @Composable RowScope.() -> Unit = {
            Text("导入")
          }

val cancelButtonText: @Composable RowScope.() -> Unit = {
            Text("取消")
          }
