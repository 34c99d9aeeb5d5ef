package org.belnelor.kick.ui.screen

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.belnelor.kick.AppTest
import org.belnelor.kick.core.SortOrder
import org.belnelor.kick.data.Post
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From MainActivity as a guest: the seeded posts in the sort the settings name, a tag chip, the author and tags links, guests asked to log in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeScreenTest : AppTest() {
    private val rules = "Forum rules"; private val question = "Which game should I play?"
    private val photo = "My first photo"; private val welcome = "Welcome to SkyArg Forum"

    /** The post titles on screen, top to bottom. */
    private fun feed() = listOf(rules, question, photo, welcome)
        .mapNotNull { t -> app.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull()?.let { t to it.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    private fun back() = app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun sortBy(label: String) {
        click("设置"); click(label); click("首页")
    }

    @Test
    fun feedFollowsSortAndTagChipAndLeadsToProfileAndTags() {
        waitText(rules)
        assertEquals(listOf(rules, question, photo, welcome), feed())
        sortBy("最热")
        assertEquals(listOf(photo, welcome, question, rules), feed())
        sortBy("热议")
        assertEquals(listOf(question, photo, rules, welcome), feed())
        click("Games")
        assertEquals(listOf(question), feed())
        click("Bob"); waitText("他的评论") // the card's author opens their profile
        back()
        app.onNodeWithContentDescription("标签").performClick(); waitText("标签规则")
    }

    @Test
    fun guestIsAskedToLogInToPostOrLike() {
        waitText(rules)
        app.onNode(hasContentDescription("发帖") and !hasText("发帖")).performClick()
        waitText("先登录才能发帖"); waitText("没有账号？注册一个")
        back()
        click(rules)
        app.onNodeWithContentDescription("点赞").performClick()
        waitText("请先登录")
    }

    /** What the seed can't show: equal counts fall back to the newest first, and a pinned post leads only in NEW. */
    @Test
    fun homeFeedBreaksTiesByTime() {
        val posts = listOf(Post("a", createdAt = 1), Post("b", createdAt = 0, pinned = true), Post("c", createdAt = 2))
        assertEquals(listOf("b", "c", "a"), homeFeed(posts, SortOrder.NEW, null).map { it.id })
        for (s in listOf(SortOrder.HOT, SortOrder.DISCUSSED)) assertEquals(listOf("c", "a", "b"), homeFeed(posts, s, null).map { it.id })
    }
}
