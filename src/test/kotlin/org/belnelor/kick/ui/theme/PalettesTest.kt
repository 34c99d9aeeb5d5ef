/*
 * Builds every palette's scheme, light and dark, at colorfulness 0, 1 and 2. For each scheme it
 * checks that four fill and text pairs reach a contrast ratio of at least 4.5.
 */
package org.belnelor.kick.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.belnelor.kick.core.PaletteId
import org.junit.Assert.assertTrue
import org.junit.Test

class PalettesTest {
    /**
     * The ratio (lighter luminance + 0.05) / (darker + 0.05) runs from 1 to 21. For example, white
     * on black gives 1.05 / 0.05 = 21.
     */
    private fun contrast(a: Color, b: Color): Float =
        (maxOf(a.luminance(), b.luminance()) + 0.05f) / (minOf(a.luminance(), b.luminance()) + 0.05f)

    /** Every palette, light and dark, at no / normal / full colourfulness: text stays readable on its fill. */
    @Test
    fun everyPaletteBuildsReadableLightAndDarkSchemes() {
        for (p in PaletteId.entries) for (dark in listOf(false, true)) for (c in listOf(0f, 1f, 2f)) {
            val s = paletteScheme(p, dark, colorfulness = c)
            listOf(s.primary to s.onPrimary, s.surface to s.onSurface, s.primaryContainer to s.onPrimaryContainer, s.error to s.onError)
                .forEach { (fill, on) -> assertTrue("$p dark=$dark c=$c ${contrast(fill, on)}", contrast(fill, on) >= 4.5f) }
        }
    }
}
