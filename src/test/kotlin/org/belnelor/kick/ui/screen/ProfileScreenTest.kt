/*
 * Drives the 我的 tab end to end and checks each step both on screen and in the forum data read
 * through forum.read. The steps depend on their order. The password change comes before logging
 * out, because the new login uses alice456. Deleting the account has to follow that new login. Bob
 * signs in only after alice is gone.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.belnelor.kick.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 我的 signed in as alice: lists, edit profile, change password, log out, delete account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ProfileScreenTest : AppTest("alice", "alice123") {
    /**
     * Finds the editable node whose text includes the label and replaces its whole content with
     * the given text.
     */
    private fun type(label: String, text: String) = app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Matches only a node that has a click action, so a label also shown as plain text is not
     * picked, then waits for the UI to go idle.
     */
    private fun press(text: String) { app.onNode(hasClickAction() and hasText(text)).performClick(); app.waitForIdle() }

    @Test
    fun listsEditsChangesPasswordLogsOutAndDeletesTheAccount() {
        waitText("Forum rules"); click("我的")
        listOf("@alice", "My first photo", "Got it, thanks!", "Try a farming game.").forEach { waitText(it) }

        press("编辑资料"); type("昵称", "Alicia"); click("保存"); waitText("已保存")
        // Relies on texts() listing the author name immediately before the post title, so the
        // rename must reach posts that are already loaded.
        texts().let { assertEquals("Alicia", it[it.indexOf("My first photo") - 1]) } // the cached post's author
        assertEquals("Alicia", forum.read { getUser("u_alice")?.name })

        click("修改密码"); type("当前密码", "alice123"); type("新密码", "alice456"); click("确认修改"); waitText("密码已修改")
        // Logging in with the new password must succeed and return alice's uid.
        assertEquals("alice", forum.read { login("alice", "alice456").uid })

        click("退出登录"); waitText("去登录")
        click("去登录"); type("账号", "alice"); type("密码", "alice456"); press("登录"); waitText("@alice")
        click("注销账号"); type("输入密码确认", "alice456"); click("注销"); waitText("去登录")
        assertNull(forum.read { getUser("u_alice") })

        // 注销 dropped the cached posts: bob's comments get their posts' titles with the next content refresh.
        click("去登录"); type("账号", "bob"); type("密码", "bob123"); press("登录"); waitText("Thanks both!")
        // waitUntil reruns the block, each run moving the main clock 16 000 ms ahead, until the
        // comment's post title appears or 60 000 ms pass.
        app.waitUntil(60_000) { app.mainClock.advanceTimeBy(16_000); "评论于：Which game should I play?" in texts() }
    }
}
