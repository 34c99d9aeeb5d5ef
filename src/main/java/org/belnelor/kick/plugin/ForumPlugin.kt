/*
 * Describes one forum plugin and builds it from JSON. Top-level fields are constructor properties,
 * while code assets and the UI declaration stay inside the manifest and are re-read by getters on
 * each access, so nothing is cached. The has* flags let callers check for web or Kotlin assets
 * before loading them.
 */
package org.belnelor.kick.plugin

import org.json.JSONObject

// ================= 论坛插件 =================
//
// 插件代码资产（前端 Web 代码、Kotlin dex URL），整体放在清单的 manifest 内
//   manifest.webCss / manifest.webJs   前端样式/脚本
//   manifest.ktDexUrl                  Kotlin dex/jar 下载地址
//   manifest.ktEntryClass              Kotlin 入口类；未配置时用 {ktPackageName}.Main
//   manifest.ktPackageName             包名
//   manifest.ui                        多标签面板声明（见 PluginUi）
data class ForumPlugin(
    val id: String,                     // 唯一 id
    val name: String,                   // 显示名称
    val version: String = "1.0.0",      // 版本
    val author: String = "",
    val description: String = "",
    val icon: String = "extension",     // 图标键
    val scope: String = "forum",        // 作用范围
    val enabled: Boolean = true,        // 启用开关
    val manifest: JSONObject = JSONObject(), // ui / webCss / webJs / ktDexUrl / ktEntryClass
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    /** 多标签面板声明 */
    val ui: PluginUi get() = PluginUi.parse(manifest.optJSONObject("ui"))
    /**
     * A missing manifest key gives an empty string from optString, so these getters yield ""
     * rather than null.
     */
    val webCss: String get() = manifest.optString("webCss") ?: ""
    val webJs: String get() = manifest.optString("webJs") ?: ""
    val ktDexUrl: String get() = manifest.optString("ktDexUrl") ?: ""
    val iconUrl: String get() = manifest.optString("iconUrl") ?: ""
    val ktPackageName: String get() = manifest.optString("ktPackageName") ?: ""
    /** 入口类：显式配置优先，否则用包名下的 Main */
    val ktEntryClass: String
        get() = manifest.optString("ktEntryClass").takeIf { !it.isNullOrBlank() }
            ?: if (ktPackageName.isBlank()) "" else "$ktPackageName.Main"
    /**
     * True if either the stylesheet or the script text is non-blank.
     */
    val hasWebCode: Boolean get() = webCss.isNotBlank() || webJs.isNotBlank()
    /**
     * Both a download URL and an entry class are required, but the entry class can come from the
     * package name alone. For example, ktPackageName com.x with no ktEntryClass resolves to
     * com.x.Main.
     */
    val hasKtCode: Boolean get() = ktDexUrl.isNotBlank() && ktEntryClass.isNotBlank()

    companion object {
        fun from(o: JSONObject) = ForumPlugin(
            id = o.optString("id"),
            name = o.optString("name"),
            version = o.optString("version", "1.0.0"),
            author = o.optString("author"),
            description = o.optString("description"),
            icon = o.optString("icon", "extension"),
            scope = o.optString("scope", "forum"),
            enabled = o.optBoolean("enabled", true),
            // manifest 可能是 JSON 字符串或对象，做兼容处理
            manifest = try {
                // An object is used as is and a blank string becomes an empty manifest. An
                // unparsable string is caught, so a bad manifest still yields a plugin with an
                // empty manifest.
                when (val raw = o.opt("manifest")) {
                    is JSONObject -> raw
                    is String -> if (raw.isBlank()) JSONObject() else JSONObject(raw)
                    else -> JSONObject()
                }
            } catch (_: Throwable) { JSONObject() },
            createdAt = o.optLong("createdAt", 0L),
            updatedAt = o.optLong("updatedAt", 0L)
        )
    }
}
