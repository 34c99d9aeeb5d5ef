/*
 * Shows the editable server address with save, test and reset actions, followed by repository
 * status rows. Typing and the reset button change only the caller-held serverDraft; the store
 * changes only when save writes the trimmed draft. The test button sets the shared testing flag,
 * which disables it and swaps its label, then runs testConnection in the caller's scope. The
 * status rows read the repository's lastError and its post and tag counts.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belnelor.kick.core.DEFAULT_SERVER
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.ui.component.KeyValueRow
import org.belnelor.kick.ui.component.SectionGap
import org.belnelor.kick.ui.component.SoftDivider
import org.belnelor.kick.ui.component.AlwaysLabelField
import org.belnelor.kick.ui.screen.SettingsScreenComposables as S

// Column content of the settings page: the server address field, its save / test /
// reset buttons and the repository status rows.
@Composable
fun ServerSettings(
    serverDraft: MutableState<String>,
    repository: ForumRepository,
    store: SettingsStore,
    onToast: (String) -> Unit,
    settings: SettingsState,
    scope: CoroutineScope,
    testing: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AlwaysLabelField(
            value = serverDraft.value,
            onValueChange = { serverDraft.value = it },
            label = "后端地址",
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = MaterialTheme.shapes.large
        )
        SectionGap(10)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only for a non-blank draft that differs from the saved serverBase, so an
            // unchanged address cannot be saved again.
            FilledTonalButton(
                onClick = {
                    store.update { it.copy(serverBase = serverDraft.value.trim()) }
                    onToast("地址已保存")
                },
                enabled = serverDraft.value.isNotBlank() &&
                    serverDraft.value != settings.serverBase,
                content = S.saveButtonText
            )
            // testing is set true before the coroutine starts, so the button is disabled from the
            // next recomposition and a second tap cannot queue another test; testConnection
            // receives the same state.
            OutlinedButton(
                onClick = {
                    testing.value = true
                    scope.launch { testConnection(repository, onToast, testing) }
                },
                enabled = !testing.value
            ) {
                // The null content description leaves the icon decorative; the Text beside it
                // carries the label.
                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (testing.value) "测试中…" else "测试")
            }
            // Resets only the draft; the default reaches the store only after the user presses
            // save.
            OutlinedButton(
                onClick = { serverDraft.value = DEFAULT_SERVER },
                enabled = serverDraft.value != DEFAULT_SERVER
            ) { Text("恢复默认") }
        }
        SectionGap(8)
        SoftDivider()
        SectionGap(8)
        // A null lastError shows the normal-status text instead of an error message.
        KeyValueRow("状态", repository.lastError ?: "正常")
        // The counts are read from the repository during composition.
        KeyValueRow(
            "在线",
            "${repository.posts.size} 篇帖子 · ${repository.tags.size} 个标签"
        )
    }
}
