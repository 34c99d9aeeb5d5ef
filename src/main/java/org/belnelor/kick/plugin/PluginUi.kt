/*
 * Builds a plugin's UI description from a JSON object by reading its tabs and cards arrays;
 * affectsUi reports whether either list has anything to show.
 */
package org.belnelor.kick.plugin

import org.json.JSONObject

/** Описание UI плагина: вкладки и карточки. */
data class PluginUi(
    val tabs: List<PluginTab> = emptyList(),
    val cards: List<PluginCard> = emptyList(),
) {
    val affectsUi: Boolean get() = tabs.isNotEmpty() || cards.isNotEmpty()

    companion object {
        fun parse(root: JSONObject?): PluginUi {
            // A null or key-less object returns empty lists without reading any arrays.
            if (root == null || root.length() == 0) return PluginUi()
            return PluginUi(
                tabs = root.optJSONArray("tabs").toTabs(),
                cards = root.optJSONArray("cards").toCards(),
            )
        }
    }
}
