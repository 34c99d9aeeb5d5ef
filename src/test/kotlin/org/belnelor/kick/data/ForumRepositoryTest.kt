/*
 * Drives ForumRepository against the local forum server from ForumRule, using a new repository for
 * each step so what survives comes from stored state, and reads results back through a separate
 * API client.
 */
package org.belnelor.kick.data

import kotlinx.coroutines.runBlocking
import org.belnelor.kick.ForumRule
import org.belnelor.kick.core.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository as AppRoot builds it, with the server setting pointed at the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForumRepositoryTest {
    @get:Rule val forum = ForumRule()

    private fun repo() = ForumRepository(forum.context, SettingsStore(forum.context))
    private suspend fun booted() = repo().apply { bootstrap() }

    @Test
    fun signInSurvivesARestartAndALikeToggles() = runBlocking {
        // A failed login leaves no session, so the next bootstrap finds no user; a successful
        // login on another instance is picked up by the following bootstrap.
        assertTrue(repo().login("alice", "wrong").isFailure)
        assertNull(booted().me)
        assertTrue(repo().login("alice", "alice123").isSuccess)
        val repo = booted()
        assertEquals("u_alice", repo.me?.uuid)

        fun serverLikes() = forum.read { listPosts().first { it.id == "post_rules" }.likes }
        // Two toggles on one repository: the first raises the server's like count to 1, the second
        // brings it back to 0.
        for (expected in listOf(1, 0)) {
            repo.toggleLike(repo.posts.first { it.id == "post_rules" }).getOrThrow()
            assertEquals(expected, serverLikes())
        }

        repo.logout()
        assertNull(booted().me)
    }

    @Test
    fun tagNamesMustBeOneToTwentyCharsBeforeAnythingIsSent() = runBlocking {
        val repo = booted().apply { login("bob", "bob123") }
        val games = repo.tags.first { it.id == "tag_games" }
        // A blank name and a 21-character name fail with IllegalArgumentException for both create
        // and edit; the tag list read afterwards shows that none reached the server.
        for (bad in listOf("   ", "x".repeat(21))) {
            assertTrue(bad, repo.createTag(bad).exceptionOrNull() is IllegalArgumentException)
            assertTrue(bad, repo.editTag(games, bad, null, null).exceptionOrNull() is IllegalArgumentException)
        }
        assertEquals(listOf("News", "Tech", "Life", "Games"), forum.read { listTags() }.map { it.name })
        // Surrounding spaces are trimmed before the length check, so twenty x characters padded
        // with spaces are accepted.
        assertEquals("x".repeat(20), repo.createTag(" ${"x".repeat(20)} ").getOrThrow().name)
    }

    @Test
    fun announceAndPinAreSentOnlyForAnAdmin() = runBlocking {
        val repo = booted().apply { login("admin", "admin123") }
        val sent = repo.createPost("A", "a", emptyList(), announce = true, pinned = true).getOrThrow()
        assertTrue(sent.announce && sent.pinned)
        // The app's view of the user decides; the admin token would let the flags through.
        repo.me = repo.me!!.copy(role = "user")
        val dropped = repo.createPost("B", "b", emptyList(), announce = true, pinned = true).getOrThrow()
        assertFalse(dropped.announce || dropped.pinned)
    }
}
