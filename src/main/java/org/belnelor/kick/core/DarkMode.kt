package org.belnelor.kick.core

/** 深浅色：跟随系统、固定浅色或固定深色。 */
enum class DarkMode(val id: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    LIGHT("light", "浅色"),
    DARK("dark", "深色"),
    ;

    companion object {
        /** Null or unknown ids fall back to SYSTEM. */
        fun from(id: String?): DarkMode = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
