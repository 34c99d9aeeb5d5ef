package org.belnelor.kick.ui.theme

/** 一套内置调色板：OKLCH 色相、彩度和一句说明。 */
data class PaletteDef(
    val hue: Double,
    /** OKLCH 彩度。 */
    val chroma: Double,
    /** 简短的说明文字。 */
    val note: String = "",
)
