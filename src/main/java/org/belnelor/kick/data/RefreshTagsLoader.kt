/*
 * Fetches tags into the repository; a thrown exception is swallowed, so the old tag list remains.
 */
package org.belnelor.kick.data

/**
 * Загрузчик списка тегов. Best-effort.
 */
class RefreshTagsLoader(private val repository: ForumRepository) {
    suspend fun run() {
        runCatching { repository.api.listTags() }.getOrNull()?.let { tags ->
            repository.tags = tags
        }
    }
}
