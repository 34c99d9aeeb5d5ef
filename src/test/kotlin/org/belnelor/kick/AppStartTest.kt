/*
 * Runs AppTest's rule chain, which starts the local forum server and points the server setting at
 * it before MainActivity opens, then checks the first screen.
 */
package org.belnelor.kick

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The README's start command: MainActivity against the forum stand-in shows the server's posts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AppStartTest : AppTest() {
    @Test
    fun startShowsTheServersPostsUnderTheBottomBar() {
        waitText("Forum rules")
        val shown = texts()
        // Each label is also the assertion message, so a failure names the missing bottom bar
        // entry.
        listOf("首页", "发帖", "插件", "我的", "设置").forEach { assertTrue(it, it in shown) }
        println("First screen:\n  " + shown.joinToString("\n  "))
        println("Forum server: ${forum.server.baseUrl()}")
    }
}
