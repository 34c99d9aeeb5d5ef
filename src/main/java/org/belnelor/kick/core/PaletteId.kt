/*
 * Each palette pairs a stored id with a display label and a note, which defaults to empty, and
 * from() resolves a stored id by exact match.
 */
package org.belnelor.kick.core

/**
 * 调色板 id。id 字符串用于存取和查找，未知 id 回落到 VIOLET。
 */
enum class PaletteId(val id: String, val label: String, val note: String = "") {
    VIOLET("violet", "紫罗兰", "Material 默认紫"),
    INDIGO("indigo", "靛蓝", "偏冷的靛"),

    OCEAN("ocean", "海洋蓝", "沉稳的蓝"),
    AZURE("azure", "天青", "亮一点的天蓝"),
    TEAL("teal", "青碧", "青碧，不刺眼"),

    FOREST("forest", "森林绿", "深林绿"),
    LIME("lime", "青柠", "明快的青柠"),

    AMBER("amber", "琥珀", "琥珀黄"),
    SUNSET("sunset", "落日橙", "落日橙"),

    ROSE("rose", "玫瑰", "暖玫瑰"),
    CRIMSON("crimson", "绯红", "正红偏冷"),
    MAGENTA("magenta", "品红", "品红"),

    GRAPHITE("graphite", "石墨灰", "几乎无彩，纯靠层次"),

    // DYNAMIC 和 CUSTOM 不是固定配色，而是"取主色的来源"：系统壁纸或用户自选的种子色。
    DYNAMIC("dynamic", "跟随壁纸", "取系统壁纸的主色，仅 Android 12+"),
    CUSTOM("custom", "自定义颜色", "自己挑一个种子色，整套色板由它推导");

    /**
     * Text before the first " ("; a label without it, such as "紫罗兰", is returned whole.
     */
    val shortLabel: String get() = label.substringBefore(" (")

    companion object {
        // Matching is case-sensitive, so "Violet" or null also give VIOLET.
        fun from(id: String?): PaletteId = entries.firstOrNull { it.id == id } ?: VIOLET
    }
}
