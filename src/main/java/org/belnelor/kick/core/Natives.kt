/*
 * Loads the native library on first access to the object and caches signature, ABI and version
 * code in fields, using fallback values when loading or a native call fails.
 */
package org.belnelor.kick.core

/**
 * 从 libBelneLor.so 取签名、ABI 和版本号。
 *
 * loadLibrary 或原生调用不成功就静默降级到占位值，不抛异常。
 */
object Natives {
    private const val FALLBACK = "Example Board"

    /**
     * Declaration order matters: loaded is initialised first, so the fields below can read it
     * during initialisation.
     */
    private val loaded: Boolean = runCatching { System.loadLibrary("BelneLor") }.isSuccess

    val signature: String = if (loaded) runCatching { nativeSignature() }.getOrDefault(FALLBACK) else FALLBACK
    val abi: String = if (loaded) runCatching { nativeAbi() }.getOrDefault("unknown") else "unknown"
    val versionCode: Int = if (loaded) runCatching { nativeVersionCode() }.getOrDefault(0) else 0

    private external fun nativeSignature(): String
    private external fun nativeAbi(): String
    private external fun nativeVersionCode(): Int

    fun getLoaded(): Boolean = loaded
}
