package org.belnelor.kick.ui.screen

import android.content.Context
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

/** AuthScreen from the guest's 我的 tab → submitAuth → ForumRepository.register/login. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AuthScreenTest : AppTest() {
    private fun token() = forum.context.getSharedPreferences("skyarg_session", Context.MODE_PRIVATE).getString("token", null)
    private fun type(label: String, text: String) = app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun press(text: String) { app.onNode(hasClickAction() and hasText(text)).performClick(); app.waitForIdle() }

    @Test
    fun registerLogOutAndLogInAgainWrongPasswordShowsTheServersError() {
        waitText("Forum rules"); click("我的"); click("去登录")
        click("没有账号？注册一个")
        type("账号", "carol"); type("昵称", "Carol"); type("密码", "carol123")
        press("注册"); waitText("@carol")
        assertEquals("carol", forum.read { token = token(); me()?.uid })

        click("退出登录"); waitText("去登录")
        assertNull(token())
        click("去登录")
        type("账号", "carol"); type("密码", "wrong")
        press("登录"); waitText("账号或密码错误")
        type("密码", "carol123")
        press("登录"); waitText("@carol")
        assertEquals("carol", forum.read { token = token(); me()?.uid })
    }
}
