/*
 * Stores one UI style flag as JSON in filesDir/data/style.json. Both read and write normalize the
 * value, so only "kotlin" or "webview" is ever stored or returned. Any I/O or parse error is
 * swallowed.
 */
package org.belnelor.kick.core

import android.content.Context
import java.io.File
import org.json.JSONObject

/** 界面风格开关：kotlin 或 webview，存在 files/data/style.json。 */
object UiStyle {
    const val KOTLIN = "kotlin"
    const val WEBVIEW = "webview"

    private const val DIR = "data"
    private const val FILE = "style.json"

    /** 文件不存在或解析失败时返回 KOTLIN。 */
    fun read(context: Context): String = try {
        val f = File(File(context.filesDir, DIR), FILE)
        if (!f.exists()) KOTLIN
        else JSONObject(f.readText()).optString("ui", KOTLIN).let { if (it == WEBVIEW) WEBVIEW else KOTLIN }
    } catch (e: Throwable) {
        KOTLIN
    }

    /** 写入所选界面风格；非 WEBVIEW 一律存 KOTLIN。 */
    fun write(context: Context, ui: String) {
        try {
            // The data folder is created on first write. read needs no folder, since a missing
            // file already means KOTLIN.
            val d = File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }
            val o = JSONObject().apply { put("ui", if (ui == WEBVIEW) WEBVIEW else KOTLIN) }
            File(d, FILE).writeText(o.toString())
        } catch (e: Throwable) {
            // 写入失败就忽略，读取时回落到 KOTLIN
        }
    }
}
