/*
 * Converts between gamma-encoded sRGB, linear sRGB, Oklab and polar OKLCH, and builds colours for
 * a target CIE L* tone. tone() bisects OKLCH lightness, sending each candidate through
 * gamutMapped, which caps chroma at the largest in-gamut value found by a second bisection, then
 * compares WCAG relative luminance with the Y that L* implies. inspect and contrast go the other
 * way, linearising a Compose Color's channels first. All state is local; Lin carries linear RGB
 * between steps.
 */
package org.belnelor.kick.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * OKLCH 颜色数学：按 OKLCH 色相 / 彩度和 L* tone 生成 sRGB 颜色（超出色域时降彩度），
 * 另有颜色的 OKLCH 反查与 WCAG 对比度计算。
 */
internal object Oklch {
    /**
     * Undoes the sRGB transfer curve: a linear segment up to 0.04045, otherwise the 2.4 power, so
     * 0.5 becomes about 0.214.
     */
    private fun toLinear(c: Double): Double =
        if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)

    private fun toGamma(c: Double): Double =
        if (c <= 0.0031308) c * 12.92 else 1.055 * c.pow(1 / 2.4) - 0.055

    /** 线性 sRGB → LMS，取立方根后 → Oklab。 */
    private fun oklabFromLinear(lr: Lin): DoubleArray {
        val l = 0.4122214708 * lr.r + 0.5363325363 * lr.g + 0.0514459929 * lr.b
        val m = 0.2119034982 * lr.r + 0.6806995451 * lr.g + 0.1073969566 * lr.b
        val s = 0.0883024619 * lr.r + 0.2817188376 * lr.g + 0.6299787005 * lr.b
        // cbrt keeps the sign, so slightly negative LMS values still give a real result.
        val lc = cbrt(l); val mc = cbrt(m); val sc = cbrt(s)
        return doubleArrayOf(
            0.2104542553 * lc + 0.7936177850 * mc - 0.0040720468 * sc,
            1.9779984951 * lc - 2.4285922050 * mc + 0.4505937099 * sc,
            0.0259040371 * lc + 0.7827717662 * mc - 0.8086757660 * sc,
        )
    }

    private fun linearFromOklab(l: Double, a: Double, b: Double): Lin {
        val lc = l + 0.3963377774 * a + 0.2158037573 * b
        val mc = l - 0.1055613458 * a - 0.0638541728 * b
        val sc = l - 0.0894841775 * a - 1.2914855480 * b
        val lc3 = lc * lc * lc; val mc3 = mc * mc * mc; val sc3 = sc * sc * sc
        return Lin(
            4.0767416621 * lc3 - 3.3077115913 * mc3 + 0.2309699292 * sc3,
            -1.2684380046 * lc3 + 2.6097574011 * mc3 - 0.3413193965 * sc3,
            -0.0041960863 * lc3 - 0.7034186147 * mc3 + 1.7076147010 * sc3,
        )
    }

    internal fun oklchFromLinear(lr: Lin): DoubleArray =
        oklabFromLinear(lr).let { arrayOf(it[0], it[1], it[2]) }
            .let {
                val c = sqrt(it[1] * it[1] + it[2] * it[2])
                // atan2 yields -180..180 degrees, so a hue of -90 is shifted to 270 to keep h
                // within 0..360.
                var h = atan2(it[2], it[1]) * 180.0 / PI
                if (h < 0) h += 360.0
                doubleArrayOf(it[0], c, h)
            }

    private fun linearFromOklch(l: Double, c: Double, h: Double): Lin {
        val hr = h * PI / 180.0
        return linearFromOklab(l, c * cos(hr), c * sin(hr))
    }

    /**
     * The tolerance accepts channels that overshoot 0 or 1 by rounding; gamutMapped clamps them
     * afterwards.
     */
    private fun inGamut(lr: Lin, eps: Double = 1e-4) =
        lr.r >= -eps && lr.r <= 1 + eps &&
            lr.g >= -eps && lr.g <= 1 + eps &&
            lr.b >= -eps && lr.b <= 1 + eps

    /** 这个 (L, h) 下 sRGB 能表示的最大彩度（二分）。 */
    private fun maxChromaInGamut(l: Double, h: Double): Double {
        var lo = 0.0
        var hi = 0.4
        // Each step halves the 0..0.4 range, leaving a width near 1e-7 after 22 steps; lo only
        // ever holds 0 or a chroma that passed inGamut.
        repeat(22) {
            val c = (lo + hi) / 2
            if (inGamut(linearFromOklch(l, c, h))) lo = c else hi = c
        }
        return lo
    }

    /** 把彩度降到 sRGB 色域内，再把各通道钳到 [0, 1]。 */
    private fun gamutMapped(l: Double, c: Double, h: Double): Lin {
        // A requested chroma under the limit passes through unchanged.
        val lin = linearFromOklch(l, min(c, maxChromaInGamut(l, h)), h)
        return Lin(lin.r.coerceIn(0.0, 1.0), lin.g.coerceIn(0.0, 1.0), lin.b.coerceIn(0.0, 1.0))
    }

    /** CIE L* → 相对亮度 Y。 */
    internal fun yFromLStar(lstar: Double): Double =
        if (lstar > 8.0) ((lstar + 16.0) / 116.0).pow(3.0) else lstar / 903.3

    /** 相对亮度 Y → CIE L*。 */
    internal fun lStarFromY(y: Double): Double =
        if (y > 0.008856451679) 116.0 * cbrt(y) - 16.0 else 903.3 * y

    private fun relativeLuminance(lr: Lin) = lr.r * 0.2126 + lr.g * 0.7152 + lr.b * 0.0722

    /**
     * 色相 [hue]、彩度 [chroma] 下，二分 OKLCH 的 L，使结果的相对亮度对应 L* == [tone]；
     * tone 为 0 / 100 时直接给黑 / 白。
     */
    internal fun tone(hue: Double, chroma: Double, tone: Double): Color {
        // The fixed ends matter because the bisection midpoint never reaches exactly 0 or 1.
        if (tone <= 0.0) return Color(0xFF000000L)
        if (tone >= 100.0) return Color(0xFFFFFFFFL)
        val targetY = yFromLStar(tone)
        var lo = 0.0
        var hi = 1.0
        repeat(22) {
            val mid = (lo + hi) / 2
            // The bisection assumes luminance rises with L at fixed hue and chroma: too dark
            // raises lo, otherwise hi drops.
            if (relativeLuminance(gamutMapped(mid, chroma, hue)) < targetY) lo = mid else hi = mid
        }
        return colorFromLinear(gamutMapped((lo + hi) / 2, chroma, hue))
    }

    private fun colorFromLinear(lr: Lin): Color {
        // Adding 0.5 before toInt rounds to nearest, so linear 1.0 gives 255.5 and then 255;
        // coerceIn bounds the rest.
        fun Double.ch() = toGamma(this) * 255 + 0.5
        val r = lr.r.ch().toInt().coerceIn(0, 255)
        val g = lr.g.ch().toInt().coerceIn(0, 255)
        val b = lr.b.ch().toInt().coerceIn(0, 255)
        return Color(0xFF000000.toInt() or (r shl 16) or (g shl 8) or b)
    }

    /** 颜色的 OKLCH 分量 [L, C, h]。 */
    internal fun inspect(color: Color): DoubleArray =
        oklchFromLinear(
            Lin(
                toLinear(color.red.toDouble()),
                toLinear(color.green.toDouble()),
                toLinear(color.blue.toDouble()),
            )
        )

    private fun luminanceOf(c: Color) = relativeLuminance(
        Lin(
            toLinear(c.red.toDouble()),
            toLinear(c.green.toDouble()),
            toLinear(c.blue.toDouble()),
        )
    )

    /** WCAG 对比度（1..21）。 */
    internal fun contrast(a: Color, b: Color): Double {
        val la = luminanceOf(a)
        val lb = luminanceOf(b)
        // The lighter luminance always goes on top, so argument order does not matter; black
        // against white gives 1.05 / 0.05 = 21.
        return ((if (la > lb) la else lb) + 0.05) / ((if (la > lb) lb else la) + 0.05)
    }

    class Lin(val r: Double, val g: Double, val b: Double)
}
