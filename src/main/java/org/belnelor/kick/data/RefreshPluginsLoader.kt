/*
 * Fetches the forum plugin list into the repository; a failed call leaves the previously stored
 * list unchanged.
 */
package org.belnelor.kick.data

/**
 * Загрузчик списка плагинов форума. Best-effort.
 */
class RefreshPluginsLoader(private val repository: ForumRepository) {
    suspend fun run() {
        runCatching { repository.api.listPlugins("forum", true) }
            .getOrNull()?.let { plugins -> repository.plugins = plugins }
    }
}
