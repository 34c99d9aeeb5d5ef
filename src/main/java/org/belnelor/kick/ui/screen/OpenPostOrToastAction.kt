/*
 * A reusable click action that opens the captured post when it is non-null, and otherwise shows a
 * toast instead.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Post

internal class OpenPostOrToastAction(
    private val post: Post?,
    private val onOpenPost: (Post) -> Unit,
    private val onToast: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (post != null) onOpenPost(post) else onToast("原帖子不在列表里了")
    }
}
