package org.belnelor.kick.data

/**
 * Загрузчик настроек сайта + фиксация ошибки в [ForumRepository.lastError],
 * если запрос упал.
 */
class RefreshSiteLoader(private val repository: ForumRepository) {
    suspend fun run() {
        val result = runCatching { repository.api.getSettings() }
        result.getOrNull()?.let { repository.site = it }
        // Only failures write lastError, and success never clears it; a message-less exception
        // stores null.
        if (result.isFailure) {
            repository.lastError = result.exceptionOrNull()?.message
        }
    }
}
