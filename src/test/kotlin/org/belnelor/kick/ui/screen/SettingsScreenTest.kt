/*
 * Runs through the settings tab on the forum's context. It scrolls every card into view and checks
 * the chosen options in SettingsStore's stored state. It presses the server test button against
 * the default address and a loopback address on port 1. It checks that clearing the cache empties
 * the directory on disk and that the style switch leaves a WebView in the activity's view tree.
 */
package org.belnelor.kick.ui.screen

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.belnelor.kick.AppTest
import org.belnelor.kick.core.DEFAULT_SERVER
import org.belnelor.kick.core.DarkMode
import org.belnelor.kick.core.PaletteId
import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.core.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings tab from MainActivity against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : AppTest(plugins = false) {
    /**
     * A getter, so forum.context is read again on every use.
     */
    private val ctx get() = forum.context


    private fun openSettings() {
        waitText("Forum rules"); click("设置"); waitText("切换为 WebView UI")
    }

    private fun show(text: String) {
        // Scrolls the scrollable container until a node with the text is composed. onNode fails if
        // zero or several scrollable nodes match.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        app.waitForIdle()
    }

    /**
     * Builds a new SettingsStore on each call, so each assertion reads the stored state at that
     * moment.
     */
    private fun stored() = SettingsStore(ctx).state

    @Test
    fun everyCardShowsAndChangesAreStoredThenReset() {
        openSettings()
        // Scrolling to each card title in turn fails the test if any card is missing.
        listOf("界面", "外观", "浏览", "发帖", "交互", "服务器", "账号", "数据", "关于", "重置所有设置").forEach { show(it) }
        show("海洋蓝"); click("海洋蓝")
        show("深色"); click("深色")
        show("最热"); click("最热")
        show("图片压缩质量")
        // Picks the slider whose range starts at 60. Setting its progress to 75 must then appear
        // as imageQuality 75.
        app.onNode(SemanticsMatcher("quality slider") { it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.range?.start == 60f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(75f) }
        app.waitForIdle()
        stored().let {
            assertEquals(PaletteId.OCEAN, it.palette); assertEquals(DarkMode.DARK, it.darkMode)
            assertEquals(SortOrder.HOT, it.defaultSort); assertEquals(75, it.imageQuality)
        }
        show("重置所有设置"); click("重置所有设置"); waitText("已恢复默认设置")
        // After the reset, the stored state must equal a default-constructed SettingsState.
        assertEquals(SettingsState(), stored())
    }

    @Test
    fun testButtonReportsReachableAndUnreachableServer() {
        openSettings()
        // The server card at the top, its buttons clear of the snackbar.
        app.onNode(hasScrollToNodeAction()).performScrollToIndex(5)
        click("测试"); waitText("连上了")
        // onNode requires exactly one editable node in view, here the server address field.
        val field = app.onNode(hasSetTextAction())
        field.performTextReplacement("http://127.0.0.1:1")
        click("保存")
        // The saved address must already be in the store before the second test press.
        assertEquals("http://127.0.0.1:1", stored().serverBase)
        click("测试"); waitText("连不上")
        click("恢复默认")
        // After 恢复默认, the field's editable text must contain DEFAULT_SERVER. A missing text counts
        // as empty and fails.
        field.assert(SemanticsMatcher("default") { DEFAULT_SERVER in it.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text.orEmpty() })
    }

    @Test
    fun clearCacheEmptiesTheCacheDirAndStyleSwitchRecreatesIntoWebView() {
        // Writes a 4096-byte file under a subfolder of cacheDir, which the 本地缓存 line should show
        // as 4 KB (4096 / 1024).
        File(ctx.cacheDir, "tmp/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        openSettings()
        show("本地缓存"); waitText("4 KB")
        show("清理临时缓存"); click("清理临时缓存"); waitText("清掉了")
        // listFiles would still see the tmp folder, so cleaning must remove subfolders as well as
        // files.
        assertTrue(ctx.cacheDir.listFiles()!!.isEmpty())
        show("切换为 WebView UI"); click("切换为 WebView UI")
        // The style switch must write exactly this JSON to data/style.json.
        assertEquals("""{"ui":"webview"}""", File(ctx.filesDir, "data/style.json").readText())
        var web: WebView? = null
        // onActivity runs the block on the main thread, and the result is carried out through web.
        app.activityRule.scenario.onActivity { a -> web = find(a.window.decorView) }
        assertTrue(web != null)
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found, or null when there
     * is none.
     */
    private fun find(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
