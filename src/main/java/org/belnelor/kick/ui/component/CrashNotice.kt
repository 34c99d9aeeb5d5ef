package org.belnelor.kick.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 上次崩溃的提示；message 为 null 时不显示。两个按钮都交给 onDismiss 清掉它。 */
@Composable
fun CrashNotice(message: String?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (message == null) return
    Snackbar(
        modifier = modifier.padding(12.dp),
        action = { TextButton(onClick = onDismiss, content = crashNoticeClearText) },
        dismissAction = { IconButton(onClick = onDismiss, content = crashNoticeCloseIcon) },
    ) { Text(message) }
}
