package org.belnelor.kick.core

/**
 * 从 libDialogBox.so 取署名、构建戳和 NDK 版本。
 *
 * 与 [Natives] 一样：加载或调用不成功就静默降级到占位值。
 */
object DialogBoxNative {
    private const val FALLBACK = "unknown"

    private val loaded: Boolean = runCatching { System.loadLibrary("DialogBox") }.isSuccess

    val author: String = if (loaded) runCatching { nativeAuthor() }.getOrDefault(FALLBACK) else FALLBACK
    val buildStamp: String = if (loaded) runCatching { nativeBuildStamp() }.getOrDefault(FALLBACK) else FALLBACK
    val ndkVersion: String = if (loaded) runCatching { nativeNdkVersion() }.getOrDefault(FALLBACK) else FALLBACK

    private external fun nativeAuthor(): String
    private external fun nativeBuildStamp(): String
    private external fun nativeNdkVersion(): String
}
