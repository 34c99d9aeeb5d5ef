package org.belnelor.kick.ui.screen

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.InvertColors
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale
import org.belnelor.kick.core.DarkMode
import org.belnelor.kick.core.MotionLevel
import org.belnelor.kick.core.PaletteId
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.ui.component.IconNote
import org.belnelor.kick.ui.component.SectionGap
import org.belnelor.kick.ui.component.SectionLabel
import org.belnelor.kick.ui.component.SettingSegmented
import org.belnelor.kick.ui.component.SettingSlider
import org.belnelor.kick.ui.component.SoftDivider

/** 配色、深浅色、动效与缩放设置。 */
@Composable
private fun SettingsColumn(state: SettingsState, isDark: Boolean, store: SettingsStore) {
    Column {
        SectionLabel("界面配色")
        Text(
            "整套色板都跟着变 —— 不只是按钮：所有灰阶、描边、反色面都由 OKLCH 从种子色重新推导，所以不会出现「只换了一半」。" +
                "\n「跟随壁纸」用系统主色（安卓 12+）；「自定义颜色」可以自己挑种子色。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SectionGap(10)
        // Picking a palette changes only that field, so the custom seed and colorfulness survive
        // and return when the user switches back to the custom palette.
        PalettePicker(
            selected = state.palette,
            isDark = isDark,
            customSeed = state.customSeed,
            colorfulness = state.colorfulness,
            onSelect = { id -> store.update { it.copy(palette = id) } },
        )
        // The seed picker appears only for the custom palette. The dynamic palette gets an
        // explanatory note instead.
        if (state.palette == PaletteId.CUSTOM) {
            SectionGap(12)
            CustomSeedPicker(
                seed = state.customSeed,
                onSeed = { hex -> store.update { it.copy(customSeed = hex) } },
            )
        } else if (state.palette == PaletteId.DYNAMIC) {
            SectionGap(10)
            // Checks for API 31, which is Android 12, the first release with wallpaper colors.
            // This branch chooses only the note's text.
            IconNote(
                text = if (Build.VERSION.SDK_INT >= 31) {
                    "正在用系统壁纸的主色。换壁纸后重开应用就会跟着变。"
                } else {
                    "这台设备是安卓 11 或更低，没有动态取色，暂时用「自定义颜色」的种子色。"
                },
            )
        }
        SectionGap(10)
        SoftDivider()
        SectionGap(4)
        // Locale.ROOT keeps the decimal point as "." on every device locale. 19 steps split 0..2
        // into 20 intervals of 0.1, matching the one-decimal label.
        SettingSlider(
            "色彩浓度", state.colorfulness, 0f..2f, "%.1f×".format(Locale.ROOT, state.colorfulness),
            { f -> store.update { it.copy(colorfulness = f) } },
            19,
            "0 = 几乎全灰，2 = 非常鲜艳。只缩放彩度，色相与明暗关系不变。",
            Icons.Filled.Contrast,
        )

        SettingSegmented(
            "深浅色", DarkMode.entries.toList(), state.darkMode,
            { it.label }, { m -> store.update { it.copy(darkMode = m) } },
            icon = Icons.Filled.InvertColors,
        )
        SettingSegmented(
            "动效", MotionLevel.entries.toList(), state.motion,
            { it.label }, { m -> store.update { it.copy(motion = m) } },
            hint = state.motion.help,
            icon = Icons.Filled.Animation,
        )
        // 9 steps split 0.80..1.30 into 10 intervals of 0.05, matching the two-decimal label.
        SettingSlider(
            "界面缩放", state.uiScale, 0.80f..1.30f, "%.2f×".format(Locale.ROOT, state.uiScale),
            { f -> store.update { it.copy(uiScale = f) } },
            9,
            "只缩放文字比例，控件大小和手感不变。大屏手机 / 平板可以调小一点。",
            Icons.Filled.ZoomIn,
        )
    }
}
