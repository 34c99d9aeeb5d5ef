package org.belnelor.kick

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.data.SkyArgApi
import org.belnelor.kick.plugin.PluginRuntime
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import stubs.forum.ForumServer

/**
 * Test host: the forum stand-in on a free loopback port, fresh from its seed, with the app's own server setting
 * (Settings > 服务器) pointed at it; [signIn] saves a session token the way the app keeps it, before the app starts.
 */
class ForumRule(private val uid: String? = null, private val password: String? = null, private val plugins: Boolean = true) : ExternalResource() {
    lateinit var server: ForumServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val api by lazy { SkyArgApi { server.baseUrl() } }

    override fun before() {
        freshProcess()
        allowPatch()
        server = ForumServer.start(0)
        SettingsStore(context).update { it.copy(serverBase = server.baseUrl()) }
        if (!plugins) read { login("admin", "admin123"); patchPlugin("example-plugin", JSONObject().put("enabled", false)) }
        if (uid != null) signIn(uid, password!!)
    }

    override fun after() = server.stop()

    fun signIn(uid: String, password: String) {
        val token = runBlocking { api.login(uid, password); api.token }
        context.getSharedPreferences("skyarg_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    /** A fresh client of the stand-in, to read back what the app wrote. */
    fun <T> read(block: suspend SkyArgApi.() -> T): T = runBlocking { SkyArgApi { server.baseUrl() }.block() }
}

/** Robolectric keeps one JVM for all tests: forget the plugins that PluginRuntime (a process-wide object) loaded or tried. */
fun freshProcess() {
    PluginRuntime.loadedIds().forEach(PluginRuntime::unload)
    PluginRuntime.lastResult.clear()
    PluginRuntime.dialogState.value = null
    (PluginRuntime::class.java.getDeclaredField("attempted").apply { isAccessible = true }.get(PluginRuntime) as MutableSet<*>).clear()
}

/**
 * Android's HttpURLConnection sends PATCH; the JDK's, which Robolectric's host runs on, refuses the method name, so
 * the host's list of allowed names learns it (the app's PATCH calls then go out as on a device).
 */
@Suppress("UNCHECKED_CAST")
fun allowPatch() {
    val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

/** The app from MainActivity against the forum stand-in, optionally signed in as [uid]. */
open class AppTest(uid: String? = null, password: String? = null, plugins: Boolean = true) {
    val forum = ForumRule(uid, password, plugins)
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(forum).around(app)

    fun waitText(text: String, timeout: Long = 60_000) =
        app.waitUntil(timeout) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        app.onAllNodesWithText(text)[0].performClick()
        app.waitForIdle()
    }

    /** Every text on screen, for messages and the start command. */
    fun texts(): List<String> = app.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }
}
