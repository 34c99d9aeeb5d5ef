package org.belnelor.kick.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.belnelor.kick.data.ForumRepository

// Creates a tag, selects it on success and reports the outcome through onToast.
internal suspend fun createTagAndSelect(
    repository: ForumRepository,
    name: String,
    color: String,
    icon: String,
    picked: SnapshotStateList<String>,
    onToast: (String) -> Unit,
) {
    // The id check keeps picked free of duplicates; on failure, a null message falls back to the
    // fixed text.
    repository.createTag(name, color, icon)
        .onSuccess { t ->
            // 新建即选中
            if (t.id !in picked) picked.add(t.id)
            onToast("标签「${t.name}」已建好并选中")
        }
        .onFailure { e ->
            onToast(e.message ?: "建标签失败")
        }
}
