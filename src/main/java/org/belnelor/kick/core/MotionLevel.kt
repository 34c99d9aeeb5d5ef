/*
 * Motion levels pair a stored id with label and help text, and from() maps a stored id back to a
 * level.
 */
package org.belnelor.kick.core

/** 界面动效档：expressive 带弹簧回弹，standard 用固定时长的缓动曲线。 */
enum class MotionLevel(val id: String, val label: String, val help: String) {
    EXPRESSIVE(
        "expressive",
        "表现力 (Expressive)",
        "弹簧回弹、转场带一点过冲，安卓 12 以上 Material 3 Expressive 的默认观感。",
    ),
    STANDARD(
        "standard",
        "M3 2021 标准",
        "固定时长的缓动曲线，动作更沉稳，低端机上也更省电。",
    ),
    ;

    companion object {
        /**
         * Null or unmatched ids, such as "fast", give EXPRESSIVE.
         */
        fun from(id: String?): MotionLevel = entries.firstOrNull { it.id == id } ?: EXPRESSIVE
    }
}
