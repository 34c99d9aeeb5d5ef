package org.belnelor.kick.core

/** 列表密度：紧凑模式一张卡片少占一截，一屏能多看两条。 */
enum class ListDensity(val id: String, val label: String) {
    COZY("cozy", "舒适"),
    COMPACT("compact", "紧凑"),
    ;

    companion object {
        /** Null or unknown ids fall back to COZY. */
        fun from(id: String?): ListDensity = entries.firstOrNull { it.id == id } ?: COZY
    }
}
