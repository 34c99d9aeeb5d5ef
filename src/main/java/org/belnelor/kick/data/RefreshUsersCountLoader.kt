package org.belnelor.kick.data

/**
 * Загрузчик числа пользователей (фактически список → size).
 *
 * Намеренно best-effort: упавший фетч просто оставит старый счётчик.
 */
class RefreshUsersCountLoader(private val repository: ForumRepository) {
    suspend fun run() {
        // The count is the size of the fetched list, e.g. 42 users gives 42.
        runCatching { repository.usersCount = repository.api.listUsers().size }
    }
}
