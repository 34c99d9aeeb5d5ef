/*
 * Builds the settings page as a scrolling list of section cards, each composed as its own lazy
 * item. Most controls read one field from the current SettingsState snapshot and write back
 * through store.update with a copy of the state that changes only that field. A few values live
 * only on this screen in remember: the measured cache size, the server draft, a testing flag and
 * the version string. The cache size starts at -1, which the formatter shows as a counting
 * placeholder until a launched effect measures the directory. Private helpers measure and delete
 * cache files, format byte counts, run sign-out in a coroutine, draw palette swatches, and edit
 * the custom seed in HSV before storing it again as an opaque ARGB long.
 */
package org.belnelor.kick.ui.screen

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.DensityMedium
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InvertColors
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Web
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belnelor.kick.core.DarkMode
import org.belnelor.kick.core.ListDensity
import org.belnelor.kick.core.LocalSettingsStore
import org.belnelor.kick.core.MotionLevel
import org.belnelor.kick.core.PaletteId
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.core.SortOrder
import org.belnelor.kick.core.UiStyle
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.ui.component.IconNote
import org.belnelor.kick.ui.component.KeyValueRow
import org.belnelor.kick.ui.component.SectionCard
import org.belnelor.kick.ui.component.SectionGap
import org.belnelor.kick.ui.component.SectionLabel
import org.belnelor.kick.ui.component.SettingSegmented
import org.belnelor.kick.ui.component.SettingSlider
import org.belnelor.kick.ui.component.SettingSwitch
import org.belnelor.kick.ui.component.SoftDivider
import org.belnelor.kick.ui.component.UserAvatar
import org.belnelor.kick.ui.theme.LocalThemeDark
import org.belnelor.kick.ui.theme.paletteScheme
import android.graphics.Color as AColor
import org.belnelor.kick.ui.screen.SettingsScreenComposables as S

/**
 * Entry composable for the settings page. It takes the store and its state from composition locals
 * and passes the callbacks down. onBack goes to the top bar, and onMessage goes to every action
 * that reports a result. onLogout runs only after signOut's coroutine has finished calling logout.
 * Each card is a separate LazyColumn item, so a card is composed only when it scrolls into view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(repository: ForumRepository, onBack: () -> Unit, onLogout: () -> Unit, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val store = LocalSettingsStore.current
    // This state is read once per composition, and every section below takes its values from this
    // snapshot. Controls never change it directly; they write through store.update.
    val state = store.state
    // This scope is tied to this composable and is used by signOut and passed to ServerSettings.
    val scope = rememberCoroutineScope()
    // -1 is a sentinel meaning the cache has not been measured yet. humanSize turns any negative
    // value into the counting placeholder, so the data card shows that text until the effect below
    // finishes.
    var cacheBytes by remember { mutableStateOf(-1L) }
    // Keyed on context, so the measurement runs once when the screen appears and again only if the
    // context changes. The clear-cache button updates the same variable directly.
    LaunchedEffect(context) { cacheBytes = dirSize(context.cacheDir) }
    // Seeded from the saved server base only on first composition. Later changes to
    // state.serverBase do not reset it, so text typed into the draft survives recomposition.
    val serverDraft = remember { mutableStateOf(state.serverBase) }
    val testing = remember { mutableStateOf(false) }
    // Computed once per screen instance. A failed package lookup leaves pi null, which gives "?
    // (0)". Otherwise, for example, versionName 1.4 with code 27 gives "1.4 (27)".
    val version = remember {
        val pi = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val vn = pi?.versionName ?: "?"
        // longVersionCode exists only from API 28 (P). Older devices use the deprecated Int
        // versionCode widened to Long, so both branches yield the same type.
        val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi?.longVersionCode ?: 0L else @Suppress("DEPRECATION") (pi?.versionCode?.toLong() ?: 0L)
        "$vn ($vc)"
    }
    // Read in composition because LocalThemeDark is a composition local; the value is passed down rather
    // than read again in each section.
    val dark = LocalThemeDark.current
    // The back button calls onBack directly. The bottom content padding of 40 dp keeps the final
    // reset button off the screen edge.
    Scaffold(topBar = {
        TopAppBar(title = S.titleText, navigationIcon = { IconButton(onClick = onBack, content = S.backIcon) })
    }) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // —— 界面：原生 / WebView ——
            item { SectionCard("界面", Icons.Filled.Web) {
                // The checked state comes from UiStyle on each composition, not from
                // SettingsState, so the switch reflects whatever was last written there.
                SettingSwitch(
                    "切换为 WebView UI",
                    UiStyle.read(context) == UiStyle.WEBVIEW,
                    "改用内嵌的网页版界面（跟网页端同款）。开关后立刻重启生效；网页版设置里也能切回来。",
                    icon = Icons.Filled.Smartphone
                ) { on ->
                    UiStyle.write(context, if (on) UiStyle.WEBVIEW else UiStyle.KOTLIN)
                    // The new style is written before recreate, so the recreated activity reads
                    // it. Because of the safe cast, recreate is skipped when the context is not an
                    // Activity.
                    onMessage(if (on) "重启进入网页版…" else "重启进入原生界面…")
                    (context as? android.app.Activity)?.recreate()
                }
            } }
            // —— 外观 ——
            item { SectionCard("外观", Icons.Filled.Palette) {
                // The dark flag is passed down so the palette swatches preview the scheme for the
                // current light or dark mode.
                AppearanceSettings(state, dark, store)
            } }
            // —— 浏览 ——
            item { SectionCard("浏览", Icons.Filled.Straighten) {
                // Each segmented control takes the full enum list, the current value, a label
                // mapper and a writer. The sort hint follows the help text of the currently
                // selected order.
                SettingSegmented("默认排序", SortOrder.entries.toList(), state.defaultSort, { it.label }, { v -> store.update { it.copy(defaultSort = v) } }, state.defaultSort.help, Icons.Filled.Sort)
                SettingSegmented("列表密度", ListDensity.entries.toList(), state.density, { it.label }, { v -> store.update { it.copy(density = v) } }, "紧凑模式一张卡片少占一截，一屏能多看两条。", Icons.Filled.DensityMedium)
                SoftDivider(Modifier.padding(vertical = 8.dp))
                SettingSwitch("列表里显示配图", state.showPostImages, "关掉后卡片不预览图片，纯文字更快也省流量。", icon = Icons.Filled.Image) { v -> store.update { it.copy(showPostImages = v) } }
                SettingSwitch("显示全部标签", state.showNsfwTags, "关掉后，带敏感标签的帖子在首页折叠。", icon = Icons.Filled.Label) { v -> store.update { it.copy(showNsfwTags = v) } }
                SettingSwitch("打开时自动刷新", state.autoRefreshOnOpen, "每次进首页拉一次最新内容；关掉可省流量。", icon = Icons.Filled.Refresh) { v -> store.update { it.copy(autoRefreshOnOpen = v) } }
            } }
            // —— 发帖 ——
            item { SectionCard("发帖", Icons.Filled.Edit) {
                // With steps counted as interior stops, 60–95 with 34 steps gives 36 stops one
                // percent apart, so toInt() in the writer drops no fraction. The label shows the
                // stored integer, not the slider float.
                SettingSlider(
                    "图片压缩质量", state.imageQuality.toFloat(), 60f..95f, "${state.imageQuality}%", { v -> store.update { it.copy(imageQuality = v.toInt()) } },
                    steps = 34, caption = "越小越省流量，越大越清楚。发的图会按长边 1280 px 缩放。", icon = Icons.Filled.HighQuality
                )
                SettingSwitch("发布前再确认一次", state.confirmBeforePost, "发出去就不好改了，多问一句。", icon = Icons.Filled.FactCheck) { v -> store.update { it.copy(confirmBeforePost = v) } }
                SoftDivider(Modifier.padding(vertical = 8.dp))
                IconNote(text = "一条帖子的附件合计上限约 900 KB（图片会自动压，普通文件请自己挑小的）。")
            } }
            // —— 交互 ——
            item { SectionCard("交互", Icons.Filled.TouchApp) {
                SettingSwitch("点按震动反馈", state.hapticFeedback, "点赞、切换导航时给一下轻微的触感。", icon = Icons.Filled.Vibration) { v -> store.update { it.copy(hapticFeedback = v) } }
            } }
            // —— 服务器 ——
            item { SectionCard("服务器", Icons.Filled.Cloud) {
                // Server editing receives the draft and testing holders, the store, the message
                // callback and this screen's scope, so its edits and checks share this screen's
                // state and lifetime.
                ServerSettings(serverDraft, repository, store, onMessage, state, scope, testing)
            } }
            // —— 账号 ——
            item {
                // Read inside the item, so the card shows the repository's current user each time
                // this item composes. Null means no one is signed in.
                val me = repository.me
                SectionCard("账号", Icons.Filled.Person) {
                    if (me == null) Text("还没登录。登录后才能发帖、评论、点赞。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(me.name, me.avatar, 44)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // A blank name falls back to a placeholder label. The second line
                                // shows @uid and adds an admin suffix only when isAdmin is true.
                                Text(me.name.ifBlank { "未命名" }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                                Text("@${me.uid}" + if (me.isAdmin) " · 管理员" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        SectionGap(12)
                        // The button only hands off to signOut, which does the work in a
                        // coroutine.
                        OutlinedButton(onClick = {
                            signOut(scope, repository, onMessage, onLogout)
                        }, modifier = Modifier.fillMaxWidth().height(46.dp), content = S.logoutButtonContent)
                    }
                }
            }
            // —— 数据 ——
            item { SectionCard("数据", Icons.Filled.DeleteSweep) {
                Column {
                    // Shows the measured cache size, or the counting placeholder while cacheBytes
                    // is still -1.
                    KeyValueRow("本地缓存", humanSize(cacheBytes))
                    KeyValueRow("附件上限", "900 KB / 帖")
                    SectionGap(10)
                    // After deleting, the button re-measures instead of setting zero, so anything
                    // that could not be removed still shows. The message uses the total from
                    // before deletion, or a nothing-to-clear text when that total was 0.
                    OutlinedButton(onClick = {
                        val freed = clearCache(context)
                        cacheBytes = dirSize(context.cacheDir)
                        onMessage(if (freed > 0) "清掉了 ${humanSize(freed)}" else "本来就没有缓存")
                    }, modifier = Modifier.fillMaxWidth().height(46.dp)) { Text("清理临时缓存") }
                    SectionGap(6)
                    IconNote(text = "只清临时文件，不动登录状态，也不动服务器上的内容。")
                }
            } }
            // —— 关于 ——
            item { SectionCard("关于", Icons.Filled.Info) {
                Column {
                    KeyValueRow("名称", "SkyArg Forum")
                    KeyValueRow("版本", version)
                    KeyValueRow("包名", "org.belnelor.kick")
                    // Shows the saved server base from settings, not the unsaved draft.
                    KeyValueRow("后端", state.serverBase)
                    KeyValueRow("站点", repository.site.siteName)
                    KeyValueRow("配色", state.palette.shortLabel)
                    KeyValueRow("动效", state.motion.label)
                    SoftDivider(Modifier.padding(vertical = 8.dp))
                    IconNote(text = "界面配色与 SimpleIDE 用的是同一套（OKLCH 推导）。")
                }
            } }
            // —— 恢复默认 ——
            item { Button(onClick = { store.resetAll(); onMessage("已恢复默认设置") },
                modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("重置所有设置", fontWeight = FontWeight.SemiBold) } }
        }
    }
}

/**
 * Launches a coroutine in the given scope that runs three steps in order: logout, the confirmation
 * message, then onLogout. The message and onLogout therefore happen only after logout returns.
 */
private fun signOut(scope: CoroutineScope, repository: ForumRepository, onMessage: (String) -> Unit, onLogout: () -> Unit) {
    scope.launch {
        repository.logout(); onMessage("已退出登录"); onLogout()
    }
}

// ===== 工具 =====

private fun clearCache(context: android.content.Context): Long { // 字节
    // Totals every regular file under the cache directory before anything is deleted, and this sum
    // is what the method returns as the freed amount. For example, two files of 3000 and 1200
    // bytes give 4200.
    val dir = context.cacheDir; val before = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    // Only direct children are listed, but subdirectories go through deleteRecursively, so nested
    // files are removed too. listFiles() returns null when the directory cannot be listed, and the
    // safe call then deletes nothing.
    dir.listFiles()?.forEach {
        if (it.isDirectory) it.deleteRecursively() else it.delete()
    }
    // Returns the earlier total, not a measurement taken after deletion; the caller re-measures
    // separately with dirSize.
    return before
}

/**
 * Formats a byte count with binary units. Negative values mean not yet measured. At least 1 MiB
 * gets one decimal, at least 1 KiB gets whole kilobytes, and anything smaller stays in bytes.
 */
private fun humanSize(bytes: Long): String {
    if (bytes < 0) return "统计中…"
    // Example: 1572864 bytes / 1048576 = 1.5, shown as "1.5 MB". 2048 bytes gives mb below 1 and
    // falls through to "2 KB". 500 bytes gives "500 B".
    val mb = bytes / (1024.0 * 1024.0)
    if (mb >= 1.0) return "%.1f MB".format(mb)
    val kb = bytes / 1024.0
    if (kb >= 1.0) return "%.0f KB".format(kb)
    return "$bytes B"
}

/** 配色、深浅色、动效与缩放设置。 */
@Composable
private fun AppearanceSettings(state: SettingsState, isDark: Boolean, store: SettingsStore) {
    // Order is the palette label and explanation, then the picker, then the seed editor or the
    // dynamic-colour note depending on the palette, then the shared sliders and segmented
    // controls.
    Column {
        SectionLabel("界面配色")
        Text(
            "整套色板都跟着变 —— 不只是按钮：所有灰阶、描边、反色面都由 OKLCH 从种子色重新推导，所以不会出现「只换了一半」。" +
                "\n「跟随壁纸」用系统主色（安卓 12+）；「自定义颜色」可以自己挑种子色。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SectionGap(10)
        PalettePicker(
            selected = state.palette,
            dark = isDark,
            customSeed = state.customSeed,
            colorfulness = state.colorfulness,
            onSelect = { id -> store.update { it.copy(palette = id) } },
        )
        // Only CUSTOM shows the seed editor. DYNAMIC shows a note whose text depends on whether
        // the device is at API 31 (S) or higher. Other palettes show nothing extra here.
        if (state.palette == PaletteId.CUSTOM) {
            SectionGap(12)
            CustomSeedPicker(
                seed = state.customSeed,
                onChange = { hex -> store.update { it.copy(customSeed = hex) } },
            )
        } else if (state.palette == PaletteId.DYNAMIC) {
            SectionGap(10)
            IconNote(
                text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    "正在用系统壁纸的主色。换壁纸后重开应用就会跟着变。"
                } else {
                    "这台设备是安卓 11 或更低，没有动态取色，暂时用「自定义颜色」的种子色。"
                },
            )
        }
        SectionGap(10)
        SoftDivider()
        SectionGap(4)
        // 0–2 with 19 interior steps gives 21 stops 0.1 apart. Locale.ROOT keeps the decimal
        // separator a dot in every locale, so 1.3 shows as "1.3×".
        SettingSlider(
            "色彩浓度", state.colorfulness, 0f..2f, "%.1f×".format(Locale.ROOT, state.colorfulness),
            { f -> store.update { it.copy(colorfulness = f) } },
            19,
            "0 = 几乎全灰，2 = 非常鲜艳。只缩放彩度，色相与明暗关系不变。",
            Icons.Filled.Contrast,
        )

        // No hint is passed here, unlike the motion control below, which shows the help text of
        // the selected level.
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
        // 0.80–1.30 with 9 interior steps gives 11 stops 0.05 apart. For example, five stops above
        // 0.80 is 1.05, shown as "1.05×".
        SettingSlider(
            "界面缩放", state.uiScale, 0.80f..1.30f, "%.2f×".format(Locale.ROOT, state.uiScale),
            { f -> store.update { it.copy(uiScale = f) } },
            9,
            "只缩放文字比例，控件大小和手感不变。大屏手机 / 平板可以调小一点。",
            Icons.Filled.ZoomIn,
        )
    }
}

// Lays out the palette choices in rows of three and draws a small swatch for each;
// a palette whose scheme cannot be built falls back to the current theme colors.
@Composable
private fun PalettePicker(
    selected: PaletteId,
    dark: Boolean,
    customSeed: Long,
    colorfulness: Float,
    onSelect: (PaletteId) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Entries are split into rows of three. The last row may be shorter and is padded below,
        // so every tile keeps a third of the width.
        PaletteId.entries.chunked(3).forEach { rowIds ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each entry gets its own remembered scheme, rebuilt only when the palette, dark
                // flag, seed or colorfulness changes. If building the scheme throws, it becomes
                // null and the swatch falls back to the live theme colours.
                rowIds.forEach { p ->
                    val scheme = remember(p, dark, customSeed, colorfulness) {
                        runCatching { paletteScheme(p, dark, customSeed, colorfulness) }.getOrNull()
                    }
                    Column(
                        modifier = Modifier.weight(1f).clickable { onSelect(p) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // When selected, the tile border is 3 dp in the palette's primary colour.
                        // Otherwise it is 1 dp in the theme outline colour. The two boxes inside
                        // preview primary and primaryContainer.
                        Column(
                            modifier = Modifier.fillMaxWidth().height(56.dp)
                                .background(scheme?.surfaceContainerLow ?: MaterialTheme.colorScheme.surfaceContainerLow, RoundedCornerShape(12.dp))
                                .border(if (selected == p) 3.dp else 1.dp, if (selected == p) (scheme?.primary ?: MaterialTheme.colorScheme.primary) else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                                .padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Box(Modifier.fillMaxWidth().height(18.dp).background(scheme?.primary ?: MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp)))
                            Box(Modifier.fillMaxWidth().height(12.dp).background(scheme?.primaryContainer ?: MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(6.dp)))
                        }
                        Spacer(Modifier.height(5.dp))
                        // The label of the selected palette is bold, and maxLines = 1 keeps long
                        // labels to a single line.
                        Text(
                            p.shortLabel,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = if (selected == p) FontWeight.Bold else FontWeight.Normal,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                // Example: a final row with one entry gets two weighted spacers, so that tile is a
                // third wide rather than filling the whole row.
                repeat(3 - rowIds.size) { Spacer(Modifier.weight(1f)) }
            }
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
    // toInt() keeps the low 32 bits, which is the ARGB word, and colorToHSV ignores its alpha.
    val rgb = seed.toInt()
    // HSV is recomputed only when seed changes. Each slider builds a colour from the one component
    // it moves plus the other two from this array, so moving hue leaves saturation and value as
    // they were.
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
            // Masks to the low 24 bits, so alpha is never shown. For example, seed 0xFF3366CC
            // prints "#3366CC". %06X pads short values, so 0xFF0000FF prints "#0000FF".
            Text(
                text = "#" + String.format(Locale.ROOT, "%06X", seed and 0xFFFFFFL),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(6.dp))
        // steps = 0 keeps the slider continuous. The hue label truncates, so 359.7 shows as 359°.
        SettingSlider(
            label = "色相",
            value = hsv[0],
            range = 0f..360f,
            display = "${hsv[0].toInt()}°",
            onChange = { h -> onChange(argb(AColor.HSVToColor(floatArrayOf(h, hsv[1], hsv[2])))) },
            steps = 0,
        )
        // Writes back through argb, so the stored seed always has alpha 0xFF whatever HSVToColor
        // returns.
        SettingSlider(
            label = "彩度",
            value = hsv[1],
            range = 0f..1f,
            display = String.format(Locale.ROOT, "%.2f", hsv[1]),
            onChange = { s -> onChange(argb(AColor.HSVToColor(floatArrayOf(hsv[0], s, hsv[2])))) },
            steps = 0,
        )
        // The range starts at 0.15, so this slider cannot pick a value below that. Hue and
        // saturation span their full HSV ranges.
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

/** 目录下所有文件的总字节数; 目录不存在或遍历失败时为 0. */
private fun dirSize(dir: File?): Long {
    // A null or missing directory counts as 0 rather than an error, which the cache card then
    // shows as "0 B".
    if (dir == null || !dir.exists()) return 0L
    // Any exception while walking the tree or reading lengths is caught and reported as 0.
    return runCatching {
        // Bottom-up order visits children before their parents. Only regular files add to the sum;
        // directory entries themselves add nothing.
        dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)
}

/**
 * 取 rgb 的低 24 位并把 alpha 置为 0xFF, 得到 0xFFRRGGBB 形式的 ARGB long.
 */
private fun argb(rgb: Int): Long = (0xFF000000L or (rgb.toLong() and 0x00FFFFFFL))
