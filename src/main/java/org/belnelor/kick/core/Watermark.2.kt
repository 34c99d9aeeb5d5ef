package org.belnelor.kick.core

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
