/*
 * Maps each palette id to the tones behind a Material ColorScheme. CUSTOM and DYNAMIC derive them
 * from an ARGB seed; the rest use a fixed OKLCH hue and chroma from Defs. paletteScheme picks the
 * source, builds the tones and chooses the light or dark scheme. The swatch helpers build that
 * whole scheme and return one colour from it.
 */
package org.belnelor.kick.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import org.belnelor.kick.core.PaletteId

/** 内置调色板的 OKLCH 色相 / 彩度与说明。 */
private val Defs: Map<PaletteId, PaletteDef> = mapOf(
    PaletteId.VIOLET to PaletteDef(hue = 296.0, chroma = 0.155, note = "Material 默认紫"),
    PaletteId.INDIGO to PaletteDef(hue = 272.0, chroma = 0.150, note = "偏冷的靛"),
    PaletteId.OCEAN to PaletteDef(hue = 248.0, chroma = 0.145, note = "沉稳的蓝"),
    PaletteId.AZURE to PaletteDef(hue = 226.0, chroma = 0.130, note = "亮一点的天蓝"),
    PaletteId.TEAL to PaletteDef(hue = 196.0, chroma = 0.115, note = "青碧，不刺眼"),
    PaletteId.FOREST to PaletteDef(hue = 148.0, chroma = 0.125, note = "深林绿"),
    PaletteId.LIME to PaletteDef(hue = 128.0, chroma = 0.140, note = "明快的青柠"),
    PaletteId.AMBER to PaletteDef(hue = 82.0, chroma = 0.145, note = "琥珀黄"),
    PaletteId.SUNSET to PaletteDef(hue = 52.0, chroma = 0.155, note = "落日橙"),
    PaletteId.ROSE to PaletteDef(hue = 8.0, chroma = 0.150, note = "暖玫瑰"),
    PaletteId.CRIMSON to PaletteDef(hue = 350.0, chroma = 0.160, note = "正红偏冷"),
    PaletteId.MAGENTA to PaletteDef(hue = 330.0, chroma = 0.155, note = "品红"),
    PaletteId.GRAPHITE to PaletteDef(
        hue = 285.0, chroma = 0.012, note = "几乎无彩，纯靠层次",
    ),
)

/**
 * Same hue and chroma as VIOLET but without a note; it is returned for any id missing from Defs.
 */
private val Fallback = PaletteDef(hue = 296.0, chroma = 0.155)

/**
 * CUSTOM and DYNAMIC have no entry in Defs, so they resolve to Fallback here, although
 * paletteScheme takes the seed branch for them instead.
 */
fun paletteDef(palette: PaletteId): PaletteDef = Defs[palette] ?: Fallback

fun isDynamic(palette: PaletteId): Boolean = palette == PaletteId.DYNAMIC

/**
 * [PaletteId.CUSTOM] 与 [PaletteId.DYNAMIC] 都由 ARGB 种子色 [customSeed] 推出整套配色；
 * 其它调色板用 [paletteDef] 给出的色相与彩度。
 */
fun paletteScheme(palette: PaletteId, dark: Boolean, customSeed: Long = 0xFF6750A4, colorfulness: Float = 1f): ColorScheme {
    // colorfulness reaches both branches unchanged, so every palette, seeded or fixed, is scaled
    // the same way.
    val tones = when (palette) {
        PaletteId.DYNAMIC, PaletteId.CUSTOM -> Tones.ofSeed(customSeed, colorfulness)
        else -> paletteDef(palette).let { Tones.of(it.hue, it.chroma, colorfulness) }
    }
    return if (dark) darkScheme(tones) else lightScheme(tones)
}

/**
 * Each call computes a full scheme only to read primary, so callers that need several swatches
 * repeat all the tone searches.
 */
fun paletteSwatch(
    palette: PaletteId, dark: Boolean,
    customSeed: Long = 0xFF6750A4, colorfulness: Float = 1f,
): Color = paletteScheme(palette, dark, customSeed, colorfulness).primary

fun paletteSwatchContainer(
    palette: PaletteId, dark: Boolean,
    customSeed: Long = 0xFF6750A4, colorfulness: Float = 1f,
): Color = paletteScheme(palette, dark, customSeed, colorfulness).primaryContainer
