package org.belnelor.kick.data

/**
 * Загрузчик публичных настроек сайта при старте. Best-effort.
 */
class BootstrapSiteLoader(private val repository: ForumRepository) {
    suspend fun run() {
        // Any exception is swallowed and site is not reassigned, so the previous value stays.
        runCatching { repository.api.bootstrap() }.getOrNull()?.let { site ->
            repository.site = site
        }
    }
}
