package org.belnelor.kick.core

import android.app.Activity
import android.content.Context
import java.io.File

/** 崩溃兜底：未捕获异常的堆栈写进 files/crash.txt，下次启动时提示，然后交回原来的处理器。 */
object CrashGuard {
    private const val FILE = "crash.txt"

    private class Guard(val dir: File, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching { File(dir, FILE).writeText(e.stackTraceToString()) }
            previous?.uncaughtException(t, e)
        }
    }

    /** A second install (activity recreated) replaces our own handler instead of stacking another one. */
    fun install(activity: Activity) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(Guard(activity.filesDir, (current as? Guard)?.previous ?: current))
    }

    /** 上次崩溃的堆栈；没有记录时为 null。 */
    fun lastCrash(context: Context): String? =
        File(context.filesDir, FILE).takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }

    fun clear(context: Context) {
        File(context.filesDir, FILE).delete()
    }
}
