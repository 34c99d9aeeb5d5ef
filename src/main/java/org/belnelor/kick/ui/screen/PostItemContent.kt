/*
 * Draws the post at a given index of the captured list as a PostCard, passing a click lambda that
 * opens that post.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.belnelor.kick.data.Post

internal class PostItemContent(
    private val items: List<Post>,
    private val onOpenPost: (Post) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within the bounds of items, or the lookup throws.
        val post = items[index]
        // Keyed on the callback and the post, so the click lambda is rebuilt only when either of
        // them changes.
        PostCard(post, remember(onOpenPost, post) { { onOpenPost(post) } })
    }
}
