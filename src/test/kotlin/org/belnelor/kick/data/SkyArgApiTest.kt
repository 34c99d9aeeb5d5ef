/*
 * Exercises SkyArgApi against a local ForumServer started by ForumRule. One test walks through
 * register, logout, login, posting, commenting, liking and tag edits, and then checks the codes
 * and messages of the server's refusals. The other test points the client at a raw socket that
 * reads requests and never answers, to show that a create whose reply is lost is not resent by the
 * client.
 */
package org.belnelor.kick.data

import org.belnelor.kick.ForumRule
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's HTTP client against the forum stand-in, through the calls the jobs make. */
@RunWith(RobolectricTestRunner::class)
class SkyArgApiTest {
    @get:Rule val forum = ForumRule()

    /**
     * A block that unexpectedly succeeds leaves null, and the cast to ApiException then throws,
     * failing the test.
     */
    private suspend fun refused(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull() as ApiException

    @Test
    fun registerLoginPostCommentLikeAndTagsWithTheServersRefusals() = forum.read {
        val carol = register("carol", "Carol", "carol123")
        logout()
        assertNull(me())
        assertEquals(carol.uuid, login("carol", "carol123").uuid)
        assertEquals("carol", me()?.uid)

        val post = createPost(Post("", title = "Hello", content = "First post"))
        val comment = createComment(Comment("", postId = post.id, content = "Me first"))
        assertEquals(listOf(comment.id), listComments(post.id).map { it.id })
        // A like is a patch of likers plus the count. Afterwards carol's only post shows 1 like
        // and the 1 comment made above.
        val liked = patchPost(post.id, JSONObject().put("likers", JSONArray(listOf(carol.uuid))).put("likes", 1))
        assertEquals(listOf(carol.uuid), liked.likers)
        assertEquals(1 to 1, listPosts(carol.uuid).single().let { it.likes to it.commentsCount })

        val tag = createTag(Tag("", "Poems"))
        assertEquals(carol.uuid, tag.creatorUUID)
        assertEquals("Verse", patchTag(tag.id, JSONObject().put("name", "Verse")).name)
        deleteTag(tag.id)
        assertFalse(listTags().any { it.id == tag.id })

        // tag_games was not created by carol, so renaming it is refused with 403.
        val other = refused { patchTag("tag_games", JSONObject().put("name", "Mine")) }
        assertEquals(403 to "没有权限", other.code to other.message)
        val wrong = refused { login("alice", "wrong") }
        assertEquals(401 to "账号或密码错误", wrong.code to wrong.message)
        assertEquals("carol", me()?.uid) // a refused login keeps the session
    }

    @Test
    fun aCreateWhoseAnswerIsLostIsNotSentAgain() {
        // The server reads each request, keeps it, then hangs up without an answer.
        val socket = ServerSocket(0)
        val received = java.util.concurrent.atomic.AtomicInteger()
        thread(isDaemon = true) {
            // Each connection is read once, up to 8192 bytes, counted, and closed unanswered.
            // runCatching swallows the exception accept throws once the socket is closed.
            while (!socket.isClosed) runCatching {
                socket.accept().use { c -> c.getInputStream().read(ByteArray(8192)); received.incrementAndGet() }
            }
        }
        val api = SkyArgApi { "http://127.0.0.1:${socket.localPort}" }
        val lost = runBlocking { runCatching { api.createPost(Post("", title = "Once", content = "x")) } }
        socket.close()
        // A transport failure with no HTTP status surfaces as ApiException code 0.
        assertEquals(0, (lost.exceptionOrNull() as ApiException).code)
        // The host's HttpURLConnection may itself repeat a request once; the app adds no tries of its own.
        assertTrue(received.get() <= 2)
    }
}
