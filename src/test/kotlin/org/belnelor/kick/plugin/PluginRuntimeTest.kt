/*
 * Checks plugins served by the forum. Before the app starts, prepare adds two plugin records. One
 * points at the example dex but names LoosePlugin as its entry, and the other points at a dex file
 * the server lacks. The tests then look for the example plugin's greeting, the unknown-screen
 * message, its settings action and toast, and each plugin's load state in the plugins tab.
 */
package org.belnelor.kick.plugin

import example.plugin.ExamplePlugin
import org.belnelor.kick.plugin.api.PluginHost
import org.belnelor.kick.ui.PreparedAppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** An entry class that is no EntryPoint (the runtime reaches it by reflection) and asks for a screen the host lacks. */
class LoosePlugin { fun onLoad(host: PluginHost) = host.openScreen("nowhere", null) }

/** The server's plugins, loaded at start by AppRoot's runtime and shown by the plugins tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PluginRuntimeTest : PreparedAppTest() {
    override fun prepare(test: String) {
        // lastReply is reset here because the ExamplePlugin value survives from one test to the
        // next.
        ExamplePlugin.lastReply = null
        fun plugin(id: String, dex: String, entry: String) = ForumPlugin(id, id, manifest = JSONObject().put("ktDexUrl", dex).put("ktEntryClass", entry))
        admin {
            // loose loads the example dex yet names LoosePlugin as its entry, so the runtime must
            // reach an entry class that is no EntryPoint and pass on its openScreen call.
            upsertPlugin(plugin("loose", "/api/file?id=example-plugin.dex", LoosePlugin::class.java.name))
            upsertPlugin(plugin("broken", "/api/file?id=missing.dex", "example.plugin.ExamplePlugin"))
        }
    }

    @Test
    fun serverPluginsLoadAndTheirHostCallsTakeEffect() {
        waitText("你好！站点：SkyArg Forum")
        assertTrue(ExamplePlugin.lastReply!!.contains("\"siteName\""))
        waitText("插件请求了未知页面：nowhere")
        click("打开设置")
        waitText("切换为 WebView UI")
        assertEquals("示例插件：打开设置", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pluginsTabShowsManifestsAndRuntimeState() {
        waitText("打开设置"); click("打开设置")
        click("插件"); waitText("Example Plugin")
        click("Example Plugin"); click("导入")
        listOf("已在宿主中运行", "Hello", "Intro", "This tab comes from the example plugin.", "Plugin tip", "Cards are declared in the plugin manifest.").forEach(::waitText)
        click("More"); waitText("A second page of the example tab.")
        app.activity.onBackPressedDispatcher.onBackPressed(); app.waitForIdle()
        // Opening broken before the runtime has recorded its result would show no failure text, so
        // the test waits for that entry.
        app.waitUntil { PluginRuntime.lastResult["broken"] != null }
        click("broken"); click("导入")
        // The missing dex gives a 404 download, reported through the runtime as an
        // IllegalStateException.
        waitText("加载失败：IllegalStateException: 下载 dex 失败 HTTP 404")
    }
}
