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
import org.belnelor.kick.AppTest
import org.belnelor.kick.core.SettingsStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
}
