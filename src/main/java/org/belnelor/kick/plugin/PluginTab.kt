/*
 * Describes one plugin tab and its pages; startPage is null when pages is empty, and duplicate
 * page ids resolve to the first match.
 */
package org.belnelor.kick.plugin

data class PluginTab(
    val id: String,
    val title: String,
    val icon: String = "extension",
    val pages: List<PluginPage> = emptyList(),
    val defaultPage: String? = null,
) {
    /** Стартовая страница вкладки по defaultPage, иначе первая страница. */
    val startPage: PluginPage?
        get() = pages.firstOrNull { it.id == defaultPage } ?: pages.firstOrNull()
}
