/*
 * Renders a read-only detail screen for one plugin as a single scrolling list: an info header,
 * then the tab chips, page chips and current page body taken from the plugin's declared UI, then
 * its display cards and an optional closing note. Two remembered indices, the selected tab and the
 * selected page, are the only state the screen keeps. Each recomposition clamps them into range
 * before looking up the tab and page, so a stale index never reaches a list lookup. Runtime status
 * comes from PluginRuntime and is only displayed, never changed.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.plugin.PluginCard
import org.belnelor.kick.plugin.PluginRuntime
import org.belnelor.kick.plugin.PluginUi
import org.belnelor.kick.ui.component.PluginIconView
import org.belnelor.kick.ui.component.SectionCard
import org.belnelor.kick.ui.component.IconNote
import org.belnelor.kick.ui.component.TagChip
import org.belnelor.kick.ui.component.pluginIcon

/**
 * 把插件声明的"插件 UI"（[PluginUi]：标签页、页和展示卡）渲染成一个只读的展示页。
 * 这一页不提供安装、开关、卸载等操作；这里只回答"这个插件给论坛加了什么"。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginDetailScreen(plugin: ForumPlugin, onBack: () -> Unit) {
    // The declared UI is read once per plugin id, so a new plugin object with the same id keeps
    // showing the UI captured first.
    val ui = remember(plugin.id) { plugin.ui }
    // Both selections are keyed on the plugin id, so opening a different plugin starts again at
    // the first tab and first page.
    var selectedTab by remember(plugin.id) { mutableIntStateOf(0) }
    var selectedPage by remember(plugin.id) { mutableStateOf(0) }

    val tabs = ui.tabs
    // The upper bound is floored at 0 so that an empty tab list gives coerceIn(0, 0) rather than
    // an invalid range; getOrNull then returns null. Example: with 3 tabs and selectedTab 5, the
    // index becomes 2 and the last tab is shown.
    val tab = tabs.getOrNull(selectedTab.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)))
    val pages = tab?.pages ?: emptyList()
    // Pages are clamped the same way; when no tab is selected, pages is empty and page ends up
    // null, which hides the content card below.
    val page = pages.getOrNull(selectedPage.coerceIn(0, (pages.size - 1).coerceAtLeast(0)))

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(plugin.name, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) { backButtonIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 插件信息头
            item {
                // The header card's title icon and the larger icon beside the name both come from
                // the plugin's icon field; the larger one also gets iconUrl.
                SectionCard(title = "插件信息", icon = pluginIcon(plugin.icon)) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                            ) {
                                PluginIconView(
                                    plugin.icon,
                                    plugin.iconUrl,
                                    Modifier.padding(12.dp).size(26.dp)
                                )
                            }
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    plugin.name,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // Builds the subtitle, e.g. version 1.2 with author A gives "v1.2
                                // · by A"; a blank author leaves just "v1.2".
                                Text(
                                    "v${plugin.version}" +
                                        (if (plugin.author.isNotBlank()) " · by ${plugin.author}" else ""),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                if (plugin.ktPackageName.isNotBlank()) {
                                    Text(
                                        plugin.ktPackageName,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                            // Only the exact scope string "panel" is labelled as the management
                            // panel; every other value, including blank, is labelled as the forum.
                            TagChip(
                                if (plugin.scope == "panel") "管理面板" else "论坛",
                                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                                contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                            )
                        }
                        if (plugin.description.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(plugin.description, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(10.dp))
                        // 标注"这个插件带什么代码、能不能在安卓版用"
                        if (plugin.hasWebCode || plugin.hasKtCode) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (plugin.hasWebCode) TagChip("网页端代码")
                                if (plugin.hasKtCode) TagChip("安卓端代码")
                                // Web code without Android code gets an extra warning chip,
                                // because nothing in this plugin can run in the Android host.
                                if (plugin.hasWebCode && !plugin.hasKtCode) {
                                    TagChip(
                                        "此插件仅能网页版使用",
                                        containerColor = MaterialTheme.colorScheme.errorContainer,
                                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                                    )
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                        // 运行状态（只读）
                        if (plugin.hasKtCode) {
                            // The status text prefers a loaded plugin over any stored result.
                            // Without a load, the last runtime result's message is shown, in the
                            // error color only when it reports failure. With neither, a
                            // pending-load hint is shown.
                            val runtimeResult = PluginRuntime.lastResult[plugin.id]
                            val isLoaded = PluginRuntime.isLoaded(plugin.id)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                when {
                                    isLoaded -> "已在宿主中运行"
                                    runtimeResult != null -> runtimeResult.message
                                    else -> "启动时自动加载…"
                                },
                                color = when {
                                    isLoaded -> MaterialTheme.colorScheme.primary
                                    runtimeResult != null && !runtimeResult.ok -> MaterialTheme.colorScheme.error
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                style = MaterialTheme.typography.bodySmall
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                        // This note is shown for every plugin, whatever its code or scope.
                        IconNote(
                            Icons.Filled.Visibility,
                            "安装、开关、卸载都在管理面板里做。安卓端代码没有沙箱，插件权限与宿主相同。"
                        )
                    }
                }
            }

            // 标签页（如果有）
            if (tabs.isNotEmpty()) {
                // Tab chips, page chips and page content all sit inside this block, so a plugin
                // with no tabs shows none of them.
                item { tabListHeader() }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips are keyed by tab id, and lazy lists reject duplicate keys, so tab
                        // ids must be unique within the list.
                        items(tabs, key = { it.id }) { t ->
                            FilterChip(
                                selected = t == tab,
                                onClick = {
                                    selectedTab = tabs.indexOf(t)
                                    selectedPage = 0
                                },
                                label = { Text(t.title) }
                            )
                        }
                    }
                }
                // 横向页签条
                if (pages.size > 1) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(pages, key = { it.id }) { p ->
                                FilterChip(
                                    selected = p == page,
                                    onClick = { selectedPage = pages.indexOf(p) },
                                    label = { Text(p.title) }
                                )
                            }
                        }
                    }
                }
                // 当前页内容
                if (page != null) {
                    // Each card or chip only ever sees clamped values, so the content card shows
                    // whichever page the clamping settled on.
                    item {
                        SectionCard(
                            title = page.title.ifBlank { tab?.title ?: "内容" },
                            icon = Icons.Filled.Extension
                        ) {
                            // A blank page body is replaced by a placeholder so the card never
                            // renders empty.
                            Text(
                                page.content.ifBlank { "（这一页没有内容）" },
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }

            // 展示卡列表
            if (ui.cards.isNotEmpty()) {
                item { cardListHeader() }
                // Cards are keyed by id, so card ids must also be unique. The index argument is
                // ignored.
                itemsIndexed(ui.cards, key = { _, c -> c.id }) { _, card ->
                    cardItemContent(card)
                }
            }

            // 插件声明了不影响界面时给个注记
            if (!ui.affectsUi) {
                // This note is added only when the declared UI says it does not affect the
                // interface.
                item { affectsUiNote() }
            }
        }
    }
}

/**
 * These four values come from PluginDetailScreenComposables and are called with no arguments:
 * inside the top bar's back button and as whole list items for the section headers and the closing
 * note.
 */
private val backButtonIcon = PluginDetailScreenComposables.backIcon
private val tabListHeader = PluginDetailScreenComposables.tabsTitleItem
private val cardListHeader = PluginDetailScreenComposables.cardsTitleItem
private val affectsUiNote = PluginDetailScreenComposables.noExtensionCardItem

@Composable
private fun cardItemContent(card: PluginCard) {
    SectionCard(card.title, pluginIcon(card.icon)) {
        Text(card.content, style = MaterialTheme.typography.bodyMedium)
    }
}
