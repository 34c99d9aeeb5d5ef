package org.belnelor.kick.ui.screen

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.belnelor.kick.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A post's author (detail) → OtherProfileScreen lists bob's posts and comments from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OtherProfileScreenTest : AppTest() {
    @Test
    fun authorsProfileListsTheirPostsAndComments() {
        waitText("Forum rules")
        click("Which game should I play?"); waitText("次浏览")
        // The detail's author row (name · views).
        app.onNode(hasText("次浏览", substring = true) and hasClickAction()).performClick(); waitText("他的帖子")
        listOf("Which game should I play?", "Nice colours.", "Thanks both!").forEach { waitText(it) }
    }
}
