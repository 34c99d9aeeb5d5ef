package org.belnelor.kick.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Turns one base hue into a tonal system: primary, secondary, tertiary,
 * neutral, neutral-variant and error tones, all derived from the same hue.
 *
 * Chroma is scaled by "colourfulness" and clamped.
 */
class Tones(
    pHue: Double, pChroma: Double,
    sHue: Double, sChroma: Double,
    tHue: Double, tChroma: Double,
    nHue: Double, nChroma: Double,
    nvHue: Double, nvChroma: Double,
) {
    private val pHue = pHue
    private val pChroma = pChroma
    private val sHue = sHue
    private val sChroma = sChroma
    private val tHue = tHue
    private val tChroma = tChroma
    private val nHue = nHue
    private val nChroma = nChroma
    private val nvHue = nvHue
    private val nvChroma = nvChroma

    fun p(tone: Double): Color = Oklch.tone(pHue, pChroma, tone)
    fun s(tone: Double): Color = Oklch.tone(sHue, sChroma, tone)
    fun t(tone: Double): Color = Oklch.tone(tHue, tChroma, tone)
    fun n(tone: Double): Color = Oklch.tone(nHue, nChroma, tone)
    fun nv(tone: Double): Color = Oklch.tone(nvHue, nvChroma, tone)
    fun e(tone: Double): Color = Oklch.tone(ERROR_HUE, ERROR_CHROMA, tone)

    companion object {
        // Fixed error hue and chroma, independent of the palette hue.
        const val ERROR_HUE = 27.0
        const val ERROR_CHROMA = 0.165

        fun of(hue: Double, chroma: Double, colorfulness: Float = 1f): Tones {
            // Colourfulness scales chroma before the cap, so chroma 0.15 at 1.8 gives 0.27,
            // clamped to 0.22. A zero or negative colourfulness gives 0, a hue-less scheme.
            val c = (chroma * colorfulness).coerceIn(0.0, 0.22)
            return Tones(
                pHue = hue,                 pChroma = c,
                sHue = hue,                 sChroma = c * 0.40,
                tHue = (hue + 60) % 360,    tChroma = c * 0.75,
                nHue = hue,                 nChroma = 0.0055 + c * 0.03,
                nvHue = hue,                nvChroma = 0.0095 + c * 0.07,
            )
        }

        /** Derive the tonal system from a chosen seed colour (its hue drives everything). */
        fun ofSeed(seedArgb: Long, colorfulness: Float = 1f): Tones {
            val (_, c, h) = Oklch.inspect(Color(seedArgb))
            // Clamp the seed's chroma into [0.055, 0.19].
            val chroma = c.coerceAtLeast(0.055).coerceAtMost(0.19)
            return of(h, chroma, colorfulness)
        }
    }
}
