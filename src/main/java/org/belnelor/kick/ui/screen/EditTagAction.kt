/*
 * Opens the tag editor for an existing tag by writing a fresh draft into the shared draft state.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.belnelor.kick.data.Tag

/** 编辑标签：把当前值灌进弹层草稿，颜色和图标为空时用默认值。 */
class EditTagAction(private val tag: Tag, private val draftDelegate: MutableState<TagDraft?>) : Function0<Unit> {
    override fun invoke() {
        var draft by draftDelegate
        // A blank stored color or icon is replaced by the default, so the draft shows that
        // default.
        draft = TagDraft(tag.id, tag.name, tag.color.ifBlank { TAG_DEFAULT_COLOR }, tag.icon.ifBlank { TAG_DEFAULT_ICON })
    }
}
