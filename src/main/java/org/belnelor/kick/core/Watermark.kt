package org.belnelor.kick.core

/**
 * 产品与署名常量。
 */
object Watermark {
    /**
     * These are const vals, so callers get the values inlined at compile time.
     */
    const val PRODUCT = "SkyArg Forum"
    const val AUTHOR = "ForumDev"

    /** 维护者的用户 ID。 */
    const val MAINTAINER_UID = "u_maintainer"

    const val TAGLINE = "一个男孩子。"
}

/**
 * Builds the app's [WatermarkFingerprint] from the given version info and the
 * markers exposed by the native libraries.
 */
fun readFingerprint(versionName: String, versionCode: Int): WatermarkFingerprint =
    WatermarkFingerprint(
        "SkyArg Forum",
        DialogBoxNative.author,
        versionName,
        versionCode,
        Natives.abi,
        DialogBoxNative.buildStamp,
        DialogBoxNative.ndkVersion
    )
