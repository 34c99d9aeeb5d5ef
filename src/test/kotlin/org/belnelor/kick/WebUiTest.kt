/*
 * Writes a style file that selects the WebView UI, launches MainActivity, checks the page asset
 * and the loaded URL, then calls the JavaScript bridge's session and switch methods by reflection;
 * find locates the WebView before the switch and the ComposeView after it.
 */
package org.belnelor.kick

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebView branch of MainActivity, its page asset and the SkyArgApp bridge. */
@RunWith(RobolectricTestRunner::class)
class WebUiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first search that tests a view before its children and returns null when nothing
     * matches.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun webUiLoadsThePageAndTheBridgeKeepsSessionAndSwitchesBack() {
        // Written before launch so the activity starts on the WebView branch; parent directories
        // are made first because writeText does not create them.
        val style = File(ctx.filesDir, "data/style.json").apply { parentFile!!.mkdirs(); writeText("""{"ui":"webview"}""") }
        val page = ctx.assets.open("pages/home/index.html").bufferedReader().readText()
        listOf("SkyArgApp.switchUi('kotlin')", "SkyArgApp.saveSession", "SkyArgApp.loadSession").forEach { assertTrue(it, it in page) }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var bridge: Any? = null
        scenario.onActivity { a ->
            val web = find(a.window.decorView, WebView::class.java)!!
            assertEquals("file:///android_asset/pages/home/index.html", shadowOf(web).lastLoadedUrl)
            bridge = shadowOf(web).getJavascriptInterface("SkyArgApp")
        }
        // Looks up the first declared method with that name and makes it accessible, so the test
        // needs no compile-time view of the bridge class.
        fun call(name: String, vararg args: String): Any? = bridge!!.javaClass.declaredMethods.first { it.name == name }
            .apply { isAccessible = true }.invoke(bridge, *args)

        val session = File(ctx.filesDir, "data/pair_session.json")
        call("saveSession", "tok-1")
        assertTrue(session.readText().contains("\"token\":\"tok-1\""))
        assertTrue((call("loadSession") as String).contains("tok-1"))
        // A blank token removes the session file, after which loadSession returns an empty string.
        call("saveSession", " ")
        assertFalse(session.exists())
        assertEquals("", call("loadSession"))

        call("switchUi", "kotlin")
        // Idling the main looper runs whatever switchUi queued before the file and views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""{"ui":"kotlin"}""", style.readText())
        scenario.onActivity { a ->
            assertTrue(find(a.window.decorView, ComposeView::class.java) != null)
            assertTrue(find(a.window.decorView, WebView::class.java) == null)
        }
        scenario.close()
    }
}
