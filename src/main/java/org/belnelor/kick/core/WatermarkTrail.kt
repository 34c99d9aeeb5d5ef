package org.belnelor.kick.core

/**
 * The fixed watermark marker strings.
 */
object WatermarkTrail {
    /**
     * These are const, so callers embed the literal text; marks repeats the same three.
     */
    const val MARK_A = "skyarg-forum-watermark-a"
    const val MARK_B = "skyarg-forum-watermark-b"
    const val MARK_C = "dialogbox-native-watermark"

    /** All markers, in order. */
    val marks: List<String> = listOf(MARK_A, MARK_B, MARK_C)
}
