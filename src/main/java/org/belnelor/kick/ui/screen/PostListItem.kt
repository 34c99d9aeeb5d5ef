/*
 * Shows the post at index i as a card, sending card clicks to onOpenPost and author clicks to
 * onOpenUser.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.belnelor.kick.data.Post

@Composable
internal fun LazyItemScope.PostListItem(i: Int, posts: List<Post>, onOpenPost: (Post) -> Unit, onOpenUser: (String) -> Unit) {
    // i must be a valid index into posts.
    val post = posts[i]
    // The author click passes only the post's authorUUID.
    PostCard(post, onClick = { onOpenPost(post) }, onAuthorClick = { onOpenUser(post.authorUUID) })
}
