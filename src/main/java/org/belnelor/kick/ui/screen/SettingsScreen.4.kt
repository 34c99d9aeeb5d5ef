package org.belnelor.kick.ui.screen

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Color as AColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.Locale
import org.belnelor.kick.ui.component.SettingSlider

/**
 * The keys are the values stored in accent. Only "custom" has no preset colour; it uses customSeed
 * instead.
 */
private val accentPresets = listOf(
    "cyan" to Color(0xFF50F0E6),
    "teal" to Color(0xFF14B8A6),
    "amber" to Color(0xFFFBBF24),
    "orange" to Color(0xFFFB923C),
    "rose" to Color(0xFFFB7185),
    "blue" to Color(0xFF60A5FA),
    "custom" to null,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenUrl: (String) -> Unit = {},
    embedded: Boolean = false,
) {
    val viewModel: SettingsViewModel = hiltViewModel()
    val s by viewModel.settings.collectAsStateWithLifecycle()
    val okColor = MaterialTheme.colorScheme.secondary
    val dangerColor = MaterialTheme.colorScheme.error
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context and not on every
    // recomposition.
    val versionText = remember(context) { appVersionText(context) }
    var cacheBytes by remember(context) { mutableStateOf(0L) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("设置") }) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .testTag("setting_screen"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                SettingsSection(title = "外观", accent = okColor) {
                    EnumSetting(
                        label = "主题",
                        value = s.theme,
                        options = listOf("system" to "跟随系统", "dark" to "深空", "light" to "浅色"),
                        onChange = { v -> viewModel.update { it.copy(theme = v) } },
                    )
                    EnumSetting(
                        label = "主题色",
                        value = s.accent,
                        options = accentPresets.map { (k, _) -> k to when (k) { "cyan" -> "青"; "teal" -> "绿"; "amber" -> "琥珀"; "orange" -> "橙"; "rose" -> "玫红"; "blue" -> "蓝"; else -> "自定义" } },
                        onChange = { v -> viewModel.update { it.copy(accent = v) } },
                    )
                    // 自定义预设下可用 HSV 滑块调节颜色, 并写入 accent = "custom".
                    AnimatedVisibility(visible = s.accent == "custom") {
                        // Every colour edit also writes accent = "custom", so a changed seed is
                        // always saved together with the custom preset.
                        CustomSeedPicker(
                            seed = s.customSeed,
                            onChange = { v ->
                                viewModel.update { it.copy(customSeed = v, accent = "custom") }
                            },
                        )
                    }
                    ToggleSetting("字体放大", s.largeFont) { v ->
                        viewModel.update { it.copy(largeFont = v) }
                    }
                }
            }

            item {
                SettingsSection(title = "网页渲染", accent = okColor) {
                    // This toggle ignores the new value and calls toggleJs, so the result depends
                    // on the current state in the view model.
                    ToggleSetting("JavaScript", s.jsEnabled) { viewModel.toggleJs() }
                    SettingSlider(
                        label = "基础字号",
                        value = s.fontSize.toFloat(),
                        range = 10f..32f,
                        display = "${s.fontSize}",
                        onChange = { v -> viewModel.update { it.copy(fontSize = v.toInt()) } },
                    )
                    SettingSlider(
                        label = "蕉绿模式 (0 永远关, 100 永远开)",
                        value = s.bananaThreshold.toFloat(),
                        range = 0f..100f,
                        display = if (s.bananaThreshold == 0) "关" else "${s.bananaThreshold}",
                        onChange = { v -> viewModel.update { it.copy(bananaThreshold = v.toInt()) } },
                    )
                }
            }

            item {
                SettingsSection(title = "通知", accent = okColor) {
                    ToggleSetting("启用通知", s.notifyEnabled) { v ->
                        viewModel.update { it.copy(notifyEnabled = v) }
                    }
                    SettingSlider(
                        label = "轮询间隔 (秒)",
                        value = s.notifyInterval.toFloat(),
                        range = 15f..300f,
                        display = "${s.notifyInterval}s",
                        onChange = { v -> viewModel.update { it.copy(notifyInterval = v.toInt()) } },
                    )
                }
            }

            item {
                SettingsSection(title = "关于", accent = okColor) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("踢坛吧 Android")
                            Text(
                                "v$versionText",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("缓存清理")
                            Text(
                                "当前缓存 ${humanSize(cacheBytes)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // cacheBytes takes the value clearCache returns, which is the size
                        // measured before deletion. Until the button is pressed, it stays at its
                        // initial 0.
                        OutlinedButton(onClick = { cacheBytes = clearCache(context) }) {
                            Text("清理")
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    Text("论坛后端:", style = MaterialTheme.typography.labelLarge)
                    Text(
                        "backend.example",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                    // Both the text and its colour follow jsEnabled.
                    Text(
                        if (s.jsEnabled) "WebView 加载帖子正文" else "WebView 关闭: 仅显示原始 BBCode",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (s.jsEnabled) okColor else dangerColor,
                    )
                }
            }

            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

/**
 * 自定义主题种子色选择器. 种子色为 ARGB long, UI 用 HSV 三滑块 (色相 / 饱和 / 明度)
 * 调节, 新颜色经 onChange 回传.
 *
 * 明度下限 0.15.
 */
@Composable
private fun CustomSeedPicker(seed: Long, onChange: (Long) -> Unit) {
    // toInt keeps the low 32 bits of the seed, which hold the ARGB colour.
    val rgb = seed.toInt()
    // Keyed on seed, so the HSV triple is recomputed only when the stored colour changes. Each
    // slider sends its own new component together with the other two read from this array, so
    // moving one slider leaves the other two as they were.
    val hsv = remember(seed) { FloatArray(3).also { AColor.colorToHSV(rgb, it) } }
    Column {
        Text("自定义种子色", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(Color(rgb), RoundedCornerShape(12.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "#" + String.format(Locale.ROOT, "%06X", seed and 0xFFFFFFL),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(6.dp))
        SettingSlider(
            label = "色相",
            value = hsv[0],
            range = 0f..360f,
            display = "${hsv[0].toInt()}°",
            onChange = { h -> onChange(argb(AColor.HSVToColor(floatArrayOf(h, hsv[1], hsv[2])))) },
            steps = 0,
        )
        SettingSlider(
            label = "彩度",
            value = hsv[1],
            range = 0f..1f,
            display = String.format(Locale.ROOT, "%.2f", hsv[1]),
            onChange = { s -> onChange(argb(AColor.HSVToColor(floatArrayOf(hsv[0], s, hsv[2])))) },
            steps = 0,
        )
        // The lower bound of 0.15 is the brightness floor given in the KDoc above.
        SettingSlider(
            label = "明度",
            value = hsv[2],
            range = 0.15f..1f,
            display = String.format(Locale.ROOT, "%.2f", hsv[2]),
            onChange = { v -> onChange(argb(AColor.HSVToColor(floatArrayOf(hsv[0], hsv[1], v)))) },
            steps = 0,
        )
    }
}

/** "versionName (versionCode)"; 读取失败时返回 "5.3.2". */
@Suppress("DEPRECATION")
private fun appVersionText(context: Context): String = runCatching {
    // versionCode is deprecated, which is why the warning is suppressed. Any failure in this block
    // falls back to the fixed string.
    val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    "${info.versionName} (${info.versionCode})"
}.getOrDefault("5.3.2")

/** 目录下所有文件的总字节数; 目录不存在或遍历失败时为 0. */
private fun dirSize(dir: File?): Long {
    if (dir == null || !dir.exists()) return 0L
    return runCatching {
        // Only regular files add to the total. Any exception during the walk makes the whole
        // result 0 instead of a partial sum.
        dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)
}

/** 删除缓存目录下的全部内容, 返回清理前的缓存大小. */
private fun clearCache(context: Context): Long {
    val cacheDir = context.cacheDir ?: return 0L
    // The size is measured before anything is deleted. If it were measured afterwards, it would no
    // longer count the removed files.
    val size = dirSize(cacheDir)
    runCatching {
        // Each entry is deleted in its own runCatching, so one failed delete does not stop the
        // rest. The cache directory itself is never removed.
        cacheDir.listFiles()?.forEach { file -> runCatching { file.deleteRecursively() } }
    }
    return size
}

/**
 * KB uses integer division, so 1536 bytes gives "1 KB". MB keeps one decimal, so 1572864 bytes
 * gives "1.5 MB". Zero and negative values both give "0 B".
 */
private fun humanSize(bytes: Long): String = when {
    bytes <= 0L -> "0 B"
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> "${bytes / 1024L} KB"
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/**
 * 取 rgb 的低 24 位并把 alpha 置为 0xFF, 得到 0xFFRRGGBB 形式的 ARGB long.
 */
private fun argb(rgb: Int): Long = (0xFF000000L or (rgb.toLong() and 0x00FFFFFFL))
