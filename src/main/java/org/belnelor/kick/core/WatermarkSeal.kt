package org.belnelor.kick.core

/**
 * The seal carried inside a watermark payload, rendered as
 * `series/issuedAt/issuedBy`.
 */
class WatermarkSeal(
    val issuedAt: String,
    val issuedBy: String,
    val series: String,
) {
    /**
     * The string order (series, issuedAt, issuedBy) differs from the constructor order.
     */
    override fun toString(): String = "$series/$issuedAt/$issuedBy"
}
