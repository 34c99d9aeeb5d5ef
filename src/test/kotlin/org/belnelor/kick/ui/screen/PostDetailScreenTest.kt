package org.belnelor.kick.ui.screen

import android.view.HapticFeedbackConstants.CONTEXT_CLICK
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import org.belnelor.kick.AppTest
import org.belnelor.kick.core.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.forum.ForumServer

/** Signed in as alice: each action on the detail reaches the forum stand-in and shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PostDetailScreenTest : AppTest("alice", "alice123") {
    private fun likes(id: String) = forum.read { listPosts().first { it.id == id }.likes }
    private fun comments(id: String) = forum.read { listComments(id).map { it.content } }
    private fun until(check: () -> Boolean) = app.waitUntil(60_000, check)
    private fun tap(description: String) {
        until { app.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription(description).performClick()
    }
    private fun back() = app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /** Whether a view of the activity's window (Compose asks one of them) performed the light tap feedback. */
    private fun haptic(v: View = app.activity.window.decorView): Boolean = shadowOf(v).lastHapticFeedbackPerformed() == CONTEXT_CLICK ||
        v is ViewGroup && (0 until v.childCount).any { haptic(v.getChildAt(it)) }

    /**
     * The stand-in's answer to the first [method] request whose path and query start with [uri]: it waits for [serve],
     * is then worked out by the stand-in ([served]), and reaches the app once [answer] opens.
     */
    private class Held(val method: String, val uri: String) {
        val serve = CountDownLatch(1); val served = CountDownLatch(1); val answer = CountDownLatch(1)
    }
    private fun hold(vararg held: Held) {
        val http = ForumServer::class.java.getDeclaredField("http").apply { isAccessible = true }.get(forum.server) as HttpServer
        val handle = ForumServer::class.java.getDeclaredMethod("handle", HttpExchange::class.java).apply { isAccessible = true }
        val waiting = held.toMutableList()
        http.removeContext("/")
        http.createContext("/") { ex ->
            val h = synchronized(waiting) { waiting.firstOrNull { it.method == ex.requestMethod && "${ex.requestURI}".startsWith(it.uri) }?.also(waiting::remove) }
            if (h == null) { handle.invoke(forum.server, ex); return@createContext }
            h.serve.await()
            val c = URL(forum.server.baseUrl() + ex.requestURI).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            ex.requestHeaders.getFirst("Authorization")?.let { c.setRequestProperty("Authorization", it) }
            val body = ex.requestBody.readBytes()
            if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val out = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()
            h.served.countDown(); h.answer.await()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(c.responseCode, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
    }

    @Test
    fun likeCommentDeleteAndOpenTheAuthor() {
        waitText("Forum rules"); click("Forum rules")
        waitText("Got it, thanks!")
        tap("点赞"); until { likes("post_rules") == 1 }
        assertTrue(haptic()) // 点按震动反馈 is on by default
        tap("取消点赞"); until { likes("post_rules") == 0 }

        app.onNode(hasSetTextAction()).performTextInput("Noted.")
        tap("发送"); waitText("2 条评论")
        assertTrue("Noted." in comments("post_rules"))
        app.onNode(hasContentDescription("删除评论") and hasAnyAncestor(hasAnyChild(hasText("Noted."))), true).performClick()
        until { "Noted." !in comments("post_rules") && app.onAllNodesWithText("Noted.").fetchSemanticsNodes().isEmpty() }

        click("Admin"); waitText("Welcome to SkyArg Forum")
        back()
        click("My first photo"); waitText("Nice colours.")
        tap("删除帖子"); click("删掉")
        until { forum.read { listPosts() }.none { it.id == "post_photo" } }
        waitText("Forum rules")
        assertTrue(app.onAllNodesWithText("My first photo").fetchSemanticsNodes().isEmpty())

        SettingsStore(forum.context).update { it.copy(hapticFeedback = false) } // switched off, a like gives no feedback
        app.activityRule.scenario.recreate(); waitText("Forum rules"); click("Forum rules")
        tap("点赞"); until { likes("post_rules") == 1 }
        assertFalse(haptic())
    }

    /** A comment sent while the post's comments load shows once, whichever answer comes first. */
    @Test
    fun aCommentSentWhileTheCommentsLoadShowsOnce() {
        // The load is served after the comment is stored and answered before the send: the loaded list holds it already.
        val load = Held("GET", "/api/comments?postId=post_rules"); val send = Held("POST", "/api/comments")
        send.serve.countDown(); load.answer.countDown()
        // The load is served before the comment is stored and answered after the send.
        val photos = Held("GET", "/api/comments?postId=post_photo"); photos.serve.countDown()
        hold(load, send, photos)
        waitText("Forum rules"); click("Forum rules")
        app.onNode(hasSetTextAction()).performTextInput("I saw twelve.")
        tap("发送"); until { send.served.count == 0L }
        load.serve.countDown(); waitText("2 条评论")
        send.answer.countDown(); until { app.onAllNodesWithText("I saw twelve.").fetchSemanticsNodes().size == 1 }
        waitText("2 条评论")

        back(); click("My first photo"); until { photos.served.count == 0L }
        app.onNode(hasSetTextAction()).performTextInput("So bright.")
        tap("发送"); waitText("1 条评论")
        photos.answer.countDown(); waitText("3 条评论")
        assertEquals(1, app.onAllNodesWithText("So bright.").fetchSemanticsNodes().size)
        assertEquals(3, forum.read { listComments("post_photo") }.size)
    }
}
