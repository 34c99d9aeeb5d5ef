/*
 * Example forum plugin: outside code the app loads, a stand-in for a plugin the forum server would
 * publish. The seed plugin "example-plugin" (stubs/forum-server/seed.json) names this class as its
 * ktEntryClass.
 *
 * ART's dex loading is not on this host. Under Robolectric, DexClassLoader finds this entry class
 * through its parent loader (the test class path), so the file the manifest's ktDexUrl names
 * (stubs/forum-server/files/example-plugin.dex) is only a placeholder that the runtime downloads
 * and caches.
 *
 * onLoad: shows a toast, reads /api/settings through the host, then shows a dialog naming the site
 * whose button toasts and opens the settings screen.
 */
package example.plugin;

import kotlin.Unit;
import org.belnelor.kick.plugin.api.EntryPoint;
import org.belnelor.kick.plugin.api.PluginHost;
import org.json.JSONObject;

public class ExamplePlugin implements EntryPoint {
    /** Observable by tests: how many times onLoad / onUnload ran, and the last /api/settings reply. */
    public static volatile int loads, unloads;
    public static volatile String lastReply;

    @Override
    public void onLoad(PluginHost host) {
        loads++;
        host.toast("示例插件已加载");
        String site;
        try {
            lastReply = host.apiGet("/api/settings");
            site = new JSONObject(lastReply).optString("siteName", "?");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            site = "?";
        } catch (Exception e) {
            site = "读取失败：" + e.getMessage();
        }
        host.showDialog("示例插件", "你好！站点：" + site, "", "打开设置", () -> {
            host.toast("示例插件：打开设置");
            host.openScreen("settings", null);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onUnload() {
        unloads++;
    }
}
