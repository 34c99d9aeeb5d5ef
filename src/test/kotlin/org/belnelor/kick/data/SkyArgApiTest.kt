package org.belnelor.kick.data

import org.belnelor.kick.ForumRule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 4: the app's HTTP client against the forum stand-in, through the calls the jobs make. */
@RunWith(RobolectricTestRunner::class)
class SkyArgApiTest {
    @get:Rule val forum = ForumRule()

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
        val liked = patchPost(post.id, JSONObject().put("likers", JSONArray(listOf(carol.uuid))).put("likes", 1))
        assertEquals(listOf(carol.uuid), liked.likers)
        assertEquals(1 to 1, listPosts(carol.uuid).single().let { it.likes to it.commentsCount })

        val tag = createTag(Tag("", "Poems"))
        assertEquals(carol.uuid, tag.creatorUUID)
        assertEquals("Verse", patchTag(tag.id, JSONObject().put("name", "Verse")).name)
        deleteTag(tag.id)
        assertFalse(listTags().any { it.id == tag.id })

        val other = refused { patchTag("tag_games", JSONObject().put("name", "Mine")) }
        assertEquals(403 to "没有权限", other.code to other.message)
        val wrong = refused { login("alice", "wrong") }
        assertEquals(401 to "账号或密码错误", wrong.code to wrong.message)
        assertEquals("carol", me()?.uid) // a refused login keeps the session
    }
}
