/*
 * Provides fixed composable pieces for a screen showing another user's profile: a back arrow,
 * headings and small icons for the posts and comments sections, and list items for a compact
 * shutdown notice and for the empty posts and comments states. Each lambda is a property of a
 * singleton object, so it is created once and every access returns the same instance. The
 * LazyItemScope-receiver lambdas match the content type the lazy list builders accept.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.ShutdownNotice

internal object OtherProfileScreenComposables {
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
    val postsTitle: @Composable () -> Unit = { Text("他的帖子") }
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * only the back icon carries a spoken label.
     */
    val articleIcon: @Composable () -> Unit = { Icon(Icons.Filled.Article, contentDescription = null, modifier = Modifier.size(16.dp)) }
    val commentsTitle: @Composable () -> Unit = { Text("他的评论") }
    val chatBubbleIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(16.dp)) }

    val shutdownNoticeItem: @Composable LazyItemScope.() -> Unit = {
        ShutdownNotice(compact = true)
    }

    /**
     * Reuses the Article icon from articleIcon so the empty state matches the posts heading.
     */
    val emptyPostsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Filled.Article, "还没有发过帖", "这位用户还没有发布过任何帖子。")
    }

    /**
     * Pairs with chatBubbleIcon the way emptyPostsItem pairs with articleIcon.
     */
    val emptyCommentsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Filled.ChatBubbleOutline, "还没有评论", "这位用户还没有发表过评论。")
    }
}
