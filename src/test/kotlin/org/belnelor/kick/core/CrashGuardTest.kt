/*
 * Swaps in a default uncaught exception handler that records what reaches it, installs CrashGuard
 * twice on a Robolectric activity, fires an exception through the resulting default handler, then
 * checks the stored crash text and its clearing; finally restores the process-wide handler.
 */
package org.belnelor.kick.core

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashGuardTest {
    /** An uncaught exception is written once and handed on once, also after a second install (recreate). */
    @Test
    fun uncaughtExceptionIsRecordedAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // A second install must not wrap CrashGuard around itself: seen holding exactly one
            // boom shows the exception reached the earlier handler once.
            CrashGuard.install(activity); CrashGuard.install(activity)
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), seen)
            val text = CrashGuard.lastCrash(activity)!!
            assertTrue(text, "IllegalStateException: boom" in text && "CrashGuardTest" in text)
            CrashGuard.clear(activity)
            assertNull(CrashGuard.lastCrash(activity))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
