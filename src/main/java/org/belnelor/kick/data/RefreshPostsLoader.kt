/*
 * Fetches posts into the repository; if the call throws, the earlier stored posts are kept.
 */
package org.belnelor.kick.data

/**
 * Загрузчик списка постов. Best-effort.
 */
class RefreshPostsLoader(private val repository: ForumRepository) {
    suspend fun run() {
        runCatching { repository.api.listPosts() }.getOrNull()?.let { posts ->
            repository.posts = posts
        }
    }
}
