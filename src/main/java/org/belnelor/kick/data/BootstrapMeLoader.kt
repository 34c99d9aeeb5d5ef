package org.belnelor.kick.data

/**
 * Загрузчик текущего пользователя при старте. Best-effort: при ошибке
 * прежнее значение остаётся.
 */
class BootstrapMeLoader(private val repository: ForumRepository) {
    suspend fun run() {
        // The assignment sits inside runCatching, so a throwing me() leaves me unchanged.
        runCatching { repository.me = repository.api.me() }
    }
}
