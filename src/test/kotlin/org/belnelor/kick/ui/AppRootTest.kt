/*
 * PreparedAppTest chains three steps: it starts the local forum, runs prepare with the test's
 * method name, and only then launches MainActivity. AppRootTest uses that order to change the
 * server or the files before the app reads them. Its prepare chooses the setup by name prefix:
 * "update" raises the server version, "crash" writes a crash file, and "home" deletes every tag.
 * Every test disables the example plugin first. The tests then check the tabs, the update prompt,
 * the crash notice, and the shutdown flag read by polling.
 */
package org.belnelor.kick.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.belnelor.kick.ForumRule
import org.belnelor.kick.MainActivity
import org.belnelor.kick.data.Tag
import org.belnelor.kick.plugin.PluginRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app from MainActivity against the forum stand-in; [prepare] runs before the app starts. */
abstract class PreparedAppTest {
    val forum = ForumRule()
    val app = createAndroidComposeRule<MainActivity>()
    open fun prepare(test: String) {}

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(forum).around { base, d ->
        object : Statement() {
            override fun evaluate() {
                prepare(d.methodName); base.evaluate()
            }
        }
    }.around(app)

    /**
     * Each call logs in on a fresh client, so admin work never touches the session the app is
     * using.
     */
    fun admin(block: suspend org.belnelor.kick.data.SkyArgApi.() -> Unit) = forum.read { login("admin", "admin123"); block() }
    fun shown(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String) = app.waitUntil(60_000) { shown(text) }
    /** Runs the app's 15 s polls (compose clock) until [text] is shown, or gone when [present] is false. */
    fun pollUntil(text: String, present: Boolean = true) = app.waitUntil(60_000) { app.mainClock.advanceTimeBy(16_000); shown(text) == present }
    fun click(text: String) { app.onAllNodesWithText(text)[0].performClick(); app.waitForIdle() }
    fun texts() = app.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }
}

/** Tabs, 15 s polling, the update prompt, the crash notice and the shutdown notice, through AppRoot. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest : PreparedAppTest() {
    private val crashFile get() = File(forum.context.filesDir, "crash.txt")

    override fun prepare(test: String) {
        admin { patchPlugin("example-plugin", JSONObject().put("enabled", false)) } // no plugin dialog over these pages
        // Version 5 against the app's current 1 is what the update test expects in the prompt
        // text.
        if (test.startsWith("update")) admin { patchSettings(JSONObject().put("version", 5)) }
        if (test.startsWith("crash")) crashFile.writeText("boom stack")
        if (test.startsWith("home")) admin { listTags().forEach { deleteTag(it.id) } } // the posts lead home's list
    }

    @Test
    fun eachTabShowsItsPageAndAGuestsComposeWaitsForLogin() {
        waitText("Forum rules")
        click("发帖")
        waitText("账号")
        app.onNodeWithText("账号").performTextInput("alice")
        app.onNodeWithText("密码").performTextInput("alice123")
        app.onNode(hasText("登录") and hasClickAction()).performClick()
        waitText("发新帖")
        for ((tab, page) in listOf("我的" to "@alice", "插件" to "还没有插件", "设置" to "切换为 WebView UI", "首页" to "Forum rules", "发帖" to "发新帖")) {
            click(tab); waitText(page)
        }
    }

    @Test
    fun updatePromptFollowsTheServerVersionOncePerVersion() {
        waitText("发现新版本"); waitText("云端最新版本号 5，当前 1")
        click("去下载")
        assertFalse(shown("发现新版本"))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://forum-downloads.example", opened.action to opened.dataString)
        // After recreate the server still reports 5, and the prompt must not come back for a
        // version already answered.
        app.activityRule.scenario.recreate()
        app.waitUntil(60_000) { app.onAllNodesWithText("SkyArg Forum").fetchSemanticsNodes().isEmpty() } // splash gone: bootstrap and its check done
        assertFalse("same version prompts once", shown("发现新版本"))
        admin { patchSettings(JSONObject().put("version", 6)) }
        // Raising the server to 6 makes a new prompt arrive through polling, without restarting
        // the app.
        pollUntil("云端最新版本号 6")
        click("下次再说")
        assertFalse(shown("发现新版本"))
    }

    @Test
    fun crashNoticeShowsOnceAndDismissClearsIt() {
        waitText("boom stack")
        click("清掉")
        // Dismissing the notice must also delete crash.txt, which is why it stays gone after
        // recreate.
        assertFalse(shown("boom stack") || crashFile.exists())
        app.activityRule.scenario.recreate(); waitText("Forum rules")
        assertFalse(shown("boom stack"))
    }

    @Test
    fun pollingReadsTheShutdownFlag() {
        waitText("Forum rules")
        click("插件"); waitText("还没有插件")
        assertFalse(shown("服务器暂时关闭"))
        admin { patchSettings(JSONObject().put("shutdown", true)) }
        pollUntil("服务器暂时关闭")
        admin { patchSettings(JSONObject().put("shutdown", false)) }
        pollUntil("服务器暂时关闭", present = false)
    }

    /** Home, not scrolled, shows on screen what lands above its posts: the tag row after a refresh, the notice after a poll. */
    @Test
    fun homeShowsTheTagRowThatLandsAfterThePosts() {
        waitText("Forum rules")
        // The tag is created after home has loaded, so it can only appear through the refresh
        // button. assertIsDisplayed then checks that it is inside the visible area, not merely
        // composed.
        admin { createTag(Tag("tag_late", "Late")) }
        app.onNodeWithContentDescription("刷新").performClick()
        waitText("Late")
        app.onAllNodesWithText("Late")[0].assertIsDisplayed()
    }

    @Test
    fun homeShowsTheShutdownNoticeThatAPollBrings() {
        waitText("Forum rules")
        admin { patchSettings(JSONObject().put("shutdown", true)) }
        pollUntil("服务器暂时关闭")
        app.onAllNodesWithText("服务器暂时关闭", substring = true)[0].assertIsDisplayed()
    }
}
