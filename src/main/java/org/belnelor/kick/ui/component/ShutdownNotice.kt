/*
 * Draws a static notice that the server is temporarily closed: a cloud-off icon in the error
 * color, a title, and a smaller line asking the user to wait. The three items are stacked and
 * centered horizontally. The compact flag switches every size, gap and text style to a smaller
 * set, for example a 48dp icon instead of 64dp.
 */
package org.belnelor.kick.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 服务器关闭提示。内容始终凭顶部内边距定位，不随页面高度居中。
 */
@Composable
fun ShutdownNotice(compact: Boolean = false, modifier: Modifier = Modifier) {
    val iconSize = if (compact) 48.dp else 64.dp
    // The same value is applied as vertical padding, so this space also appears below the last
    // text, not only above the icon.
    val topPad = if (compact) 40.dp else 60.dp
    val gap1 = if (compact) 12.dp else 16.dp
    val gap2 = if (compact) 6.dp else 8.dp
    // The caller's modifier comes first, so its settings take effect before the full width and
    // padding added here.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = topPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, so accessibility services rely on the texts below
        // for meaning.
        Icon(
            imageVector = Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(gap1))
        // The compact title uses titleMedium with semibold weight at 16sp, while the regular one
        // keeps titleLarge's weight and only changes its size to 21sp.
        Text(
            text = "服务器暂时关闭",
            style = if (compact) MaterialTheme.typography.titleMedium
                .copy(fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            else MaterialTheme.typography.titleLarge.copy(fontSize = 21.sp),
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(gap2))
        // Both variants use bodyMedium and differ only in font size, 13sp versus 14sp.
        Text(
            text = "请耐心等待",
            style = if (compact) MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp)
            else MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
