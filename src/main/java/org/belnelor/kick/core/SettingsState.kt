package org.belnelor.kick.core

/**
 * 用户设置的不可变快照：配色、动效、列表、发帖和服务端地址。
 */
data class SettingsState(
    val palette: PaletteId = PaletteId.VIOLET,
    val customSeed: Long = 0xFF6750A4L,
    val colorfulness: Float = 1f,
    val darkMode: DarkMode = DarkMode.SYSTEM,
    val motion: MotionLevel = MotionLevel.EXPRESSIVE,
    val uiScale: Float = 1f,

    val defaultSort: SortOrder = SortOrder.NEW,
    val density: ListDensity = ListDensity.COZY,
    val showPostImages: Boolean = true,
    val showNsfwTags: Boolean = true,
    val autoRefreshOnOpen: Boolean = true,
    val imageQuality: Int = 82,

    val confirmBeforePost: Boolean = true,
    val hapticFeedback: Boolean = true,

    // 默认后端，跟 DEFAULT_SERVER 对齐。
    val serverBase: String = DEFAULT_SERVER,
)
