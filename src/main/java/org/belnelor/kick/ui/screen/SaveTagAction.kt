/*
 * Saves the editor's values, either editing an existing tag or creating one, and toasts the
 * outcome.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.ForumRepository

/** 有目标 id 时编辑已有标签（找不到就什么也不做），否则新建。 */
internal suspend fun saveTagAction(target: String?, repo: ForumRepository, name: String, color: String, icon: String, onToast: (String) -> Unit) {
    if (target != null) {
        // The tag is looked up again in the current list so the edit starts from its latest state;
        // a missing tag means no toast at all.
        val fresh = repo.tags.find { it.id == target } ?: return
        repo.editTag(fresh, name, color, icon).onSuccess { onToast("已保存") }
            .onFailure { onToast(it.message ?: "保存失败") }
    } else {
        // The success text uses the name of the tag the repository returned.
        repo.createTag(name, color, icon).onSuccess { onToast("标签「${it.name}」已就绪") }
            .onFailure { onToast(it.message ?: "建标签失败") }
    }
}
