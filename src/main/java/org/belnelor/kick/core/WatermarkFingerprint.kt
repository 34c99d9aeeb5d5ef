/*
 * Bundles build and runtime identity. oneLine joins product, version name, code, abi and native
 * stamp, and leaves out author and ndk.
 */
package org.belnelor.kick.core

/**
 * 构建与运行环境的身份信息。
 */
data class WatermarkFingerprint(
    val product: String,
    val author: String,
    val versionName: String,
    val versionCode: Int,
    val abi: String,
    val nativeStamp: String,
    val ndk: String,
) {
    fun oneLine(): String = "$product $versionName ($versionCode) · $abi · $nativeStamp"
}
