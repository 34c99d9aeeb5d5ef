/*
 * Renders one row of a lazy tag list. It takes the tag at the given index, checks whether the
 * current user may manage it and counts the posts that carry its id. It then hands these to TagRow
 * with edit, delete and blocked callbacks. Those callbacks write into the shared draft and
 * pending-delete states or send a toast.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Tag
import org.belnelor.kick.ui.component.enterFromBottom

class TagItemContent(
    private val items: List<Tag>,
    private val repo: ForumRepository,
    private val onToast: (String) -> Unit,
    private val draftDelegate: MutableState<TagDraft?>,
    private val pendingDeleteDelegate: MutableState<Tag?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val tag = items[index]
        val canManage = repo.canManageTag(tag)
        // 统计用到这个标签的帖子数，帖子列表或标签 id 变了才重算
        val tagUseCount = remember(repo.posts, tag.id) {
            repo.posts.count { it.tags.contains(tag.id) }
        }
        // animateItem is only reachable inside the item scope, hence with(scope); enterFromBottom
        // receives the row index.
        Box(
            modifier = with(scope) { Modifier.animateItem() }.enterFromBottom(index),
        ) {
            TagRow(
                tag = tag,
                postCount = tagUseCount,
                canManage = canManage,
                onEdit = remember(tag) { EditTagAction(tag, draftDelegate) },
                onDelete = remember(tag) { PendingDeleteAction(tag, pendingDeleteDelegate) },
                onBlocked = remember(onToast, tag) { NotOwnerToast(onToast, tag) },
            )
        }
    }
}
