package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Tag
import org.belnelor.kick.ui.component.enterFromBottom

/**
 * Renders the row for items[index] in a lazy indexed list.
 */
class TagItemContent(
    private val items: List<Tag>,
    private val repo: ForumRepository,
    private val onToast: (String) -> Unit,
    private val draftDelegate: MutableState<TagDraft?>,
    private val pendingDeleteDelegate: MutableState<Tag?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller gives no status for scope, compare it: 4 means changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index in bits 0x30: 32 changed, 16 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Body is skipped only when the masked bits equal 146; e.g. dirty 18 gives 18, so it runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val tag = items[index]
            // This group must close with endReplaceGroup before the trace ends.
            composer.startReplaceGroup(-26921626)
            sourceInformation(composer, "CN(index,tag)*180@7261L122,183@7442L22,183@7404L1208:TagsScreen.kt#f823hm")
            // invoke is a raw override, so the row runs as a composable lambda on this composer.
            val row: @Composable () -> Unit = {
            val canManage = repo.canManageTag(tag)
            // 统计用到这个标签的帖子数，帖子列表或标签 id 变了才重算
            val tagUseCount = remember(repo.posts, tag.id) {
                repo.posts.count { it.tags.contains(tag.id) }
            }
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
            @Suppress("UNCHECKED_CAST")
            (row as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
