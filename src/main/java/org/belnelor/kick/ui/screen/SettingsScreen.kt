package org.belnelor.kick.ui.screen

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.DensityMedium
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belnelor.kick.core.ListDensity
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.core.SortOrder
import org.belnelor.kick.core.UiStyle
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.ui.component.IconNote
import org.belnelor.kick.ui.component.KeyValueRow
import org.belnelor.kick.ui.component.SectionCard
import org.belnelor.kick.ui.component.SectionGap
import org.belnelor.kick.ui.component.SettingSegmented
import org.belnelor.kick.ui.component.SettingSlider
import org.belnelor.kick.ui.component.SettingSwitch
import org.belnelor.kick.ui.component.SoftDivider
import org.belnelor.kick.ui.component.UserAvatar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(repository: ForumRepository, onBack: () -> Unit, onLogout: () -> Unit, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val store = LocalSettingsStore.current
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // -1 means "not measured yet"; humanSize shows any negative value as "统计中…" instead of a size.
    var cacheBytes by remember { mutableStateOf(-1L) }
    // Remembered once from the address at first composition. Later store changes do not reach the
    // draft unless a button writes to it, so unsaved typing is kept.
    val serverDraft = remember { mutableStateOf(state.serverBase) }
    val serverMessage = remember { mutableStateOf("") }
    val version = remember {
        // getPackageInfo can throw for an unknown package name. Failure falls back to "?" and 0
        // instead of crashing the screen.
        val pi = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val vn = pi?.versionName ?: "?"
        // longVersionCode exists only from API 28 (P). Older devices use the deprecated int
        // versionCode widened to Long.
        val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi?.longVersionCode ?: 0L else @Suppress("DEPRECATION") (pi?.versionCode?.toLong() ?: 0L)
        "$vn ($vc)"
    }
    // Read in composition because isAppInDarkTheme is composable; the value is passed down rather
    // than read again in each section.
    val dark = isAppInDarkTheme()
    Scaffold(topBar = {
        TopAppBar(title = { Text("设置") }, navigationIcon = { IconBtn(Icons.AutoMirrored.Rounded.ArrowBack, "返回") { onBack() } })
    }) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // —— 界面：原生 / WebView ——
            item { SectionCard("界面", Icons.Filled.Web) {
                // The checked state comes from UiStyle on each recomposition, not from
                // SettingsState. The new style only takes effect because recreate() restarts the
                // Activity; nothing restarts if context is not an Activity.
                SettingSwitch(
                    "切换为 WebView UI",
                    UiStyle.read(context) == "webview",
                    "改用内嵌的网页版界面（跟网页端同款）。开关后立刻重启生效；网页版设置里也能切回来。",
                    icon = Icons.Filled.Smartphone
                ) { on ->
                    UiStyle.write(context, if (on) "webview" else "kotlin")
                    // The message is sent before recreate() tears down this screen.
                    onMessage(if (on) "重启进入网页版…" else "重启进入原生界面…")
                    (context as? android.app.Activity)?.recreate()
                }
            } }
            // —— 外观 ——
            item { SectionCard("外观", Icons.Filled.Palette) {
                AppearanceSection(state, dark, store)
            } }
            // —— 浏览 ——
            item { SectionCard("浏览", Icons.Filled.Straighten) {
                // The help text follows the current selection, so it changes when another sort is
                // picked.
                SettingSegmented("默认排序", SortOrder.entries.toList(), state.defaultSort, { it.label }, { v -> store.update { it.copy(defaultSort = v) } }, state.defaultSort.help, Icons.Filled.Sort)
                SettingSegmented("列表密度", ListDensity.entries.toList(), state.density, { it.label }, { v -> store.update { it.copy(density = v) } }, "紧凑模式一张卡片少占一截，一屏能多看两条。", Icons.Filled.DensityMedium)
                SoftDivider(Modifier.padding(vertical = 8.dp))
                SettingSwitch("列表里显示配图", state.showPostImages, "关掉后卡片不预览图片，纯文字更快也省流量。", icon = Icons.Filled.Image) { v -> store.update { it.copy(showPostImages = v) } }
                SettingSwitch("显示全部标签", state.showNsfwTags, "关掉后，带敏感标签的帖子在首页折叠。", icon = Icons.Filled.Label) { v -> store.update { it.copy(showNsfwTags = v) } }
                SettingSwitch("打开时自动刷新", state.autoRefreshOnOpen, "每次进首页拉一次最新内容；关掉可省流量。", icon = Icons.Filled.Refresh) { v -> store.update { it.copy(autoRefreshOnOpen = v) } }
            } }
            // —— 发帖 ——
            item { SectionCard("发帖", Icons.Filled.Edit) {
                // 34 steps between 60 and 95 give 36 stops, one per whole percent, so v.toInt()
                // lands on 60, 61, …, 95.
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
                ServerSection(serverDraft, repository, store, onMessage, state, scope, serverMessage)
            } }
            // —— 账号 ——
            item {
                val me = repository.me
                SectionCard("账号", Icons.Filled.Person) {
                    if (me == null) Text("还没登录。登录后才能发帖、评论、点赞。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(me.name, me.avatar, 44)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // A blank name shows a placeholder so the row never renders empty.
                                Text(me.name.ifBlank { "未命名" }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                                // The if-expression is the right operand of +, so non-admins get
                                // just "@uid".
                                Text("@${me.uid}" + if (me.isAdmin) " · 管理员" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        SectionGap(12)
                        OutlinedButton(onClick = {
                            signOut(scope, repository, onMessage)
                        }, modifier = Modifier.fillMaxWidth().height(46.dp)) { Text("退出登录") }
                    }
                }
            }
            // —— 数据 ——
            item { SectionCard("数据", Icons.Filled.DeleteSweep) {
                Column {
                    KeyValueRow("本地缓存", humanSize(cacheBytes))
                    // The same 900 KB figure appears in the posting note. Both strings must be
                    // changed together.
                    KeyValueRow("附件上限", "900 KB / 帖")
                    SectionGap(10)
                    OutlinedButton(onClick = {
                        val freed = clearCache(context)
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

// ===== 小工具 =====

@Composable
private fun IconBtn(icon: androidx.compose.ui.graphics.vector.ImageVector, desc: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = desc) }
}

@Composable
private fun AppearanceSection(state: SettingsState, dark: Boolean, store: SettingsStore) {
    Column {
        ThemeModeSelector(state.themeMode) { v -> store.update { it.copy(themeMode = v) } }
        SectionGap(16)
        AccentSelector(state.palette) { v -> store.update { it.copy(palette = v) } }
        SectionGap(16)
        // 字体预览：按当前字族与字号实时渲染，下面放选择控件
        val tt = MaterialTheme.typography
        val onV = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            "UI 世界 ${formatSerpent(Pi, state.uiPrecision)} = $PI",
            style = tt.bodySmall.copy(fontFamily = fontFamilyOf(state.fontUi), fontSize = (tt.bodySmall.fontSize.value + state.fontSize).sp),
            color = onV
        )
        Text(
            "汉字 你好 天地$KW_TAG",
            style = tt.bodySmall.copy(fontFamily = fontFamilyOf(state.fontCn), fontSize = (tt.bodySmall.fontSize.value + state.fontSize).sp),
            color = onV
        )
        Text("「欸就不」${keywordSpansText(KW_TAG)}", style = tt.bodySmall, color = onV)
        SectionGap(10)
        SettingDropdown(
            "UI 世界字体",
            UI_FONTS,
            state.fontUi,
            { it.label },
            { v -> store.update { it.copy(fontUi = v) } },
            "英数标点走这套（网页端 --font-ui）。27 种内置字族：11 种衬线 · 11 种无衬线 · 4 种等宽 · 1 种手写。",
            leadingIcon = Icons.Filled.TextFields,
            previewFamilyOf = { it.family },
        )
        SectionGap(16)
        SettingDropdown(
            "汉字字体",
            CN_FONTS,
            state.fontCn,
            { it.label },
            { v -> store.update { it.copy(fontCn = v) } },
            "汉字永远走系统字形（90 年代不在量化范围）。【烟波江上】这个徽章字族的文化语境是藏文，中文混排时会被那侧字形污染，不推荐；【包子·楷体】字距过窄，慎用。",
            leadingIcon = Icons.Filled.Subject,
            previewFamilyOf = { it.family },
        )
        SectionGap(16)
        // No steps here, so the slider is continuous and toInt() truncates toward zero: -1.7
        // stores -1 and 5.9 stores 5.
        SettingSlider("基础字号", state.fontSize.toFloat(), -2f..6f, "${state.fontSize} sp", { store.update { st -> st.copy(fontSize = it.toInt()) } }, icon = Icons.Filled.FormatSize)
        SectionGap(16)
        MotionSelector(state.motion) { v -> store.update { it.copy(motion = v) } }
    }
}

@Composable
private fun ServerSection(
    serverDraft: MutableState<String>,
    repository: ForumRepository,
    store: SettingsStore,
    onMessage: (String) -> Unit,
    state: SettingsState,
    scope: CoroutineScope,
    serverMessage: MutableState<String>,
) {
    Column {
        SettingTextField("服务器地址", serverDraft.value, "例如 http://10.0.2.2:8080 或 https://board.example（改完点保存生效）", icon = Icons.Filled.Dns) { serverDraft.value = it }
        SectionGap(10)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The draft is stored exactly as typed; this button does not normalise or check it.
            Button(onClick = {
                store.setServerBase(serverDraft.value); serverMessage.value = "已保存：${serverDraft.value}"
                onMessage("服务器地址已保存，正在按新地址重新拉取")
            }, shape = AppRadius.Button, modifier = Modifier.weight(1f).height(46.dp)) {
                Text("保存", fontWeight = FontWeight.SemiBold)
            }
            OutlinedButton(onClick = {
                store.resetServerBase(); serverDraft.value = store.state.value.serverBase
                serverMessage.value = "已恢复默认地址"
                onMessage("已恢复默认地址")
            }, shape = AppRadius.Button, modifier = Modifier.weight(1f).height(46.dp)) { Text("默认") }
        }
        // Stays empty until Save or Default is pressed. It is held by SettingsScreen, so it
        // survives recomposition of this section.
        if (serverMessage.value.isNotEmpty()) IconNote(text = serverMessage.value)
    }
}

private fun signOut(scope: CoroutineScope, repository: ForumRepository, onMessage: (String) -> Unit) {
    // Runs in the composition's scope, so leaving the screen cancels it. The message is sent only
    // after logout() returns.
    scope.launch {
        repository.logout(); onMessage("已退出登录")
    }
}

// ===== 工具 =====

private fun clearCache(context: android.content.Context): Long { // 字节
    // Sizes are summed before anything is deleted, so the return value is what was present, not
    // what was actually removed. A file that fails to delete is still counted.
    val dir = context.cacheDir; val before = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    // listFiles() returns null if the directory cannot be listed, and then nothing is deleted.
    // Only the children go; cacheDir itself stays.
    dir.listFiles()?.forEach {
        if (it.isDirectory) it.deleteRecursively() else it.delete()
    }
    return before
}

/**
 * Uses binary units. For example, 1572864 gives "1.5 MB", 1536 gives "2 KB" (%.0f rounds 1.5
 * half-up), and 500 gives "500 B".
 */
private fun humanSize(bytes: Long): String {
    // Negative sizes are the "still counting" marker, not real byte counts.
    if (bytes < 0) return "统计中…"
    val mb = bytes / (1024.0 * 1024.0)
    // format() uses the default locale, so the decimal separator can be a comma.
    if (mb >= 1.0) return "%.1f MB".format(mb)
    val kb = bytes / 1024.0
    if (kb >= 1.0) return "%.0f KB".format(kb)
    return "$bytes B"
}
