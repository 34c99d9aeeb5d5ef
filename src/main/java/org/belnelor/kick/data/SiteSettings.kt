/*
 * Holds site-wide settings parsed from a server JSON object. from reads each key with opt getters
 * whose fallbacks equal the constructor defaults, so a missing key gives the same value as a
 * default-constructed SiteSettings.
 */
package org.belnelor.kick.data

import org.json.JSONObject

data class SiteSettings(
    val shutdown: Boolean = false,
    val theme: String = "purple",
    val darkMode: Boolean = false,
    val siteName: String = "SkyArg Forum",
    val version: Int = 0,
    val downloadUrl: String = ""
) {
    companion object {
        fun from(o: JSONObject): SiteSettings {
            val shutdown = o.optBoolean("shutdown", false)
            val theme = o.optString("theme", "purple")
            val darkMode = o.optBoolean("darkMode", false)
            val siteName = o.optString("siteName", "SkyArg Forum")
            // version is 0 when the key is absent or not numeric.
            val version = o.optInt("version", 0)
            val downloadUrl = o.optString("downloadUrl", "")
            return SiteSettings(
                shutdown = shutdown,
                theme = theme,
                darkMode = darkMode,
                siteName = siteName,
                version = version,
                downloadUrl = downloadUrl
            )
        }
    }
}
