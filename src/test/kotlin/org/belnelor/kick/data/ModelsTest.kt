/*
 * Parses sparse or malformed JSON into the data models and checks the defaults and derived values
 * the screens read, from posts, users and tags to attachment labels and the plugin manifest's UI
 * and Kotlin fields.
 */
package org.belnelor.kick.data

import org.belnelor.kick.plugin.ForumPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON models read what the server leaves out the way the screens rely on (org.json is android-all's). */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun json(s: String) = JSONObject(s)

    @Test
    fun sparseJsonGivesUsableDefaults() {
        // Non-object entries are skipped, so the trailing 7 gives no post and the 3 no attachment;
        // the blank liker is dropped too.
        val p = JSONArray("""[{"id":"p","likers":["u_a",""],"attachments":[{"mime":"image/png","dataUrl":"d"},3]}, 7]""").toPostList().single()
        assertEquals(emptyList<String>() to listOf("u_a"), p.tags to p.likers)
        assertEquals("d", p.attachments.single().data)
        assertTrue(p.likedBy("u_a") && !p.likedBy(null))
        val c = Comment.from(json("{}"))
        assertTrue(c.likers.isEmpty() && c.attachments.isEmpty())
        val u = User.from(json("""{"uuid":"u","banned":true}"""))
        assertTrue(!u.isAdmin && u.effectivelyBanned)
        // A role of Admin in other case is not admin, and a ban with banUntil 1 is not in effect.
        assertFalse(User.from(json("""{"role":"Admin","banned":true,"banUntil":1}""")).let { it.isAdmin || it.effectivelyBanned })
        assertEquals(SiteSettings(), SiteSettings.from(json("{}")))

        val tag = Tag.from(json("""{"id":"t","name":"T","creatorUUID":"u_a"}"""))
        assertEquals("#6750A4" to "label", tag.color to tag.icon)
        assertEquals(listOf(true, false, true), listOf(tag.canManage("u_a", false), tag.canManage("u_b", false), tag.canManage("u_b", true)))
        assertFalse(Tag.from(json("""{"id":"t"}""")).canManage("", false))
    }

    @Test
    fun attachmentSizeTextAndKind() {
        // 0 bytes gives empty text, 1536 shows as 1 KB without decimals, and 3145728, which is 3 ×
        // 1024 × 1024, as 3.0 MB.
        assertEquals(listOf("", "512 B", "1 KB", "3.0 MB"), listOf(0L, 512L, 1536L, 3145728L).map { Attachment(size = it).sizeText })
        val kinds = listOf("image/png", "video/mp4", "audio/ogg", "application/pdf").map { Attachment(mime = it) }
        assertEquals(listOf("图片", "视频", "音频", "文件"), kinds.map { it.kindLabel })
        assertEquals(listOf(true, true, true, false), kinds.map { it.isPreviewable })
        assertTrue(Attachment(type = "video").isVideo)
        val a = Attachment("image", "a.png", "image/png", 3, "data:x", "")
        assertEquals(a, Attachment.from(Attachment.toJson(a)))
    }

    @Test
    fun pluginUiComesFromTheManifest() {
        val ui = json("""{"tabs":[{"id":"t","title":"T","defaultPage":"b","pages":[{"title":"A"},{"id":"b"}]},{"id":"x"},{"title":"y"}],
            "cards":[{"title":"C"},{"id":"d"}]}""")
        val plugin = ForumPlugin.from(json("{}").put("id", "p").put("manifest", json("{}").put("ui", ui).toString()))
        val tab = plugin.ui.tabs.single()
        // A page without an id gets one from its index, p0; a tab lacking either id or title is
        // dropped, and a card needs only a title.
        assertEquals(listOf("p0", "b"), tab.pages.map { it.id })
        assertEquals("b", tab.startPage?.id)
        assertEquals(listOf("c0" to "C"), plugin.ui.cards.map { it.id to it.title })
        // An unparsable manifest string yields a UI that affects nothing instead of an error.
        assertFalse(ForumPlugin.from(json("""{"manifest":"{broken"}""")).ui.affectsUi)

        fun kt(m: String) = ForumPlugin.from(json("{}").put("manifest", json(m))).let { it.hasKtCode to it.ktEntryClass }
        // Kotlin code counts only with both a dex URL and a package name, and the entry class then
        // defaults to the package plus Main.
        assertEquals(false to "", kt("""{"ktDexUrl":"/f"}"""))
        assertEquals(false to "E", kt("""{"ktEntryClass":"E"}"""))
        assertEquals(true to "a.b.Main", kt("""{"ktDexUrl":"/f","ktPackageName":"a.b"}"""))
    }
}
