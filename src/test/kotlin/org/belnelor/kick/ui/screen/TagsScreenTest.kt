/*
 * Opens the tag list through home's 标签 button, with openTags at the start of each test. It checks
 * the rows shown, and each edit made through a row button and its dialog, against the tag list
 * from forum.read. The rename and delete change the server's names. Bob's Games tag offers no edit
 * button, and invalid names leave the stored name as it was.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.belnelor.kick.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signed in as alice: the tags screen from home's 标签 button; her own tags change on the server, others' are locked. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class TagsScreenTest : AppTest("alice", "alice123") {
    /**
     * Maps tag id to name from the server's current list, so a deleted id gives null.
     */
    private fun tags() = forum.read { listTags() }.associate { it.id to it.name }
    /**
     * Clicks the icon whose content description is the action, inside the row that also holds the
     * tag's text.
     */
    private fun rowAction(tag: String, action: String) =
        app.onNode(hasContentDescription(action) and hasAnyAncestor(hasText(tag))).performClick().also { app.waitForIdle() }
    /**
     * Matches only the editable node inside a dialog, so fields elsewhere on screen are not
     * picked.
     */
    private fun nameField() = app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun inDialog(text: String) = app.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    private fun openTags() {
        waitText("Forum rules")
        // If 打开设置 shows within the 5 000 wait, it is clicked and the test goes back to 首页.
        // runCatching turns the timeout into a failed result, so when the prompt is absent this
        // step is skipped.
        if (runCatching { waitText("打开设置", 5_000) }.isSuccess) { click("打开设置"); click("首页") }
        app.onNodeWithContentDescription("标签").performClick(); app.waitForIdle()
    }

    @Test
    fun listsCountsThenRenamesAndDeletesHerOwnTag() {
        openTags()
        // Each row must carry both the tag name and its line with the post count and creator.
        listOf("News" to "2 篇 · admin 建的", "Tech" to "1 篇 · alice 建的", "Games" to "1 篇 · bob 建的")
            .forEach { (tag, line) -> app.onNode(hasText(tag) and hasText(line)).assertExists() }

        rowAction("Tech", "编辑"); nameField().performTextReplacement("Code"); inDialog("保存").performClick()
        waitText("已保存"); assertEquals("Code", tags()["tag_tech"])

        rowAction("Life", "删除"); waitText("删掉「Life」？"); inDialog("删除").performClick()
        waitText("已删除"); assertEquals(null, tags()["tag_life"])
    }

    @Test
    fun othersTagsLockedAndNamesOutsideOneToTwentyRefused() {
        openTags()
        app.onNode(hasText("Games") and hasClickAction()).performClick()
        waitText("这是 bob 建的标签，只有本人或管理员能改")
        // Bob's Games row must hold no 编辑 button at all.
        assertEquals(0, app.onAllNodes(hasContentDescription("编辑") and hasAnyAncestor(hasText("Games"))).fetchSemanticsNodes().size)

        rowAction("Life", "编辑")
        // After 21 characters, the field must show the counter "4 / 20" and the text "Life",
        // meaning the over-long input was not taken.
        nameField().performTextReplacement("x".repeat(21)); nameField().assertTextEquals("4 / 20", "Life")
        // A blank name disables 保存.
        nameField().performTextReplacement("   "); inDialog("保存").assertIsNotEnabled()
        inDialog("取消").performClick()
        // Cancelling leaves the server-side name unchanged.
        assertEquals("Life", tags()["tag_life"])
    }
}
