/*
 * Turns org.json arrays into plugin, tab and card lists, skipping malformed entries instead of
 * failing the whole list.
 */
package org.belnelor.kick.plugin

import org.json.JSONArray

/**
 * Entries that throw inside runCatching are dropped, so the list can be shorter than the array.
 */
fun JSONArray.toPluginList(): List<ForumPlugin> = buildList {
    for (i in 0 until length()) runCatching { add(ForumPlugin.from(getJSONObject(i))) }
}

internal fun org.json.JSONArray?.toTabs(): List<PluginTab> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            // A tab needs a non-blank id and title, or it is skipped.
            val t = optJSONObject(i) ?: continue
            val tid = t.optString("id").takeIf { it.isNotBlank() } ?: continue
            val tTitle = t.optString("title").takeIf { it.isNotBlank() } ?: continue
            val pages = buildList {
                // A missing pages array leaves no pages. A page with no id key gets p plus its
                // index, such as p2.
                val ps = t.optJSONArray("pages") ?: return@buildList
                for (j in 0 until ps.length()) {
                    val p = ps.optJSONObject(j) ?: continue
                    add(PluginPage(p.optString("id", "p$j"), p.optString("title"), p.optString("content")))
                }
            }
            add(PluginTab(tid, tTitle, t.optString("icon", "extension"), pages, t.optString("defaultPage").takeIf { it.isNotBlank() }))
        }
    }
}

internal fun org.json.JSONArray?.toCards(): List<PluginCard> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            val c = optJSONObject(i) ?: continue
            val title = c.optString("title").takeIf { it.isNotBlank() } ?: continue
            // Indexes in fallback ids like c3 count skipped entries too.
            add(PluginCard(c.optString("id", "c$i"), title, c.optString("icon", "extension"), c.optString("content")))
        }
    }
}
