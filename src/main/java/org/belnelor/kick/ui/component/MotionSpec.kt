/*
 * Shared animation durations, easing curves, corner radii and a border width, stored as plain
 * numbers without units.
 */
package org.belnelor.kick.ui.component

import androidx.compose.animation.core.CubicBezierEasing

object MotionSpec {
    const val SHORT = 150
    const val MEDIUM = 250
    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val emphasized = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    const val CARD_RADIUS = 16
    const val XL_RADIUS = 28
    const val LOGO_RADIUS = 12
    const val CHIP_RADIUS = 8
    const val BORDER = 2
}
