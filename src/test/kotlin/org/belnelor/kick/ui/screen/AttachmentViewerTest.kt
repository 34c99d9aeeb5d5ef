/*
 * Adds a text file to the seeded photo post's attachments, opens the post, and steps the viewer
 * from the image to the file. It then saves the file by answering the app's create-document
 * request itself and checks the written bytes.
 */
package org.belnelor.kick.ui.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.belnelor.kick.AppTest
import org.belnelor.kick.data.Attachment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The seeded photo opens in the viewer, steps to a second attachment, and saving it writes its bytes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AttachmentViewerTest : AppTest() {
    @Test
    fun viewerOpensStepsAndSaves() {
        // The data URL's bytes are what the last assertion reads back from the saved file.
        val notes = Attachment("file", "notes.txt", "text/plain", 5, "data:text/plain;base64,aGVsbG8=")
        forum.read {
            login("alice", "alice123")
            // Appending to the post's existing attachments gives the viewer two items, which is
            // why the labels read 1/2 and 2/2.
            val all = listPosts().first { it.id == "post_photo" }.attachments + notes
            patchPost("post_photo", JSONObject().put("attachments", JSONArray(all.map(Attachment::toJson))))
        }
        waitText("My first photo"); click("My first photo")
        // Waiting for the notes.txt thumbnail ensures the patched attachment list has reached the
        // post screen.
        app.waitUntil(60_000) { app.onAllNodesWithContentDescription("notes.txt").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("walk.png").performClick()
        waitText("图片 1/2")
        click("下一张"); waitText("文件 2/2")

        click("下载到手机")
        val activity = app.activity
        // Saving starts a create-document request for a result, which the test answers in place of
        // a file picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File(activity.cacheDir, "saved.txt"); val uri = Uri.fromFile(file)
        // The host JDK won't open the framework's file descriptors, so the resolver hands out this file's stream.
        shadowOf(activity.contentResolver).registerOutputStream(uri, file.outputStream())
        // Returning RESULT_OK with the file URI makes the app write into the stream registered
        // above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitText("已保存 notes.txt")
        assertEquals("hello", file.readText())
    }
}
