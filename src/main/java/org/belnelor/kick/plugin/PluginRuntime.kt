/*
 * Downloads a plugin's dex into app storage, reuses the cached copy while the absolute URL and
 * update time match, loads the entry class through a DexClassLoader parented to this runtime's
 * loader, and runs its onLoad on the main thread. Loaded entry points and per-id results sit in
 * shared maps keyed by plugin id, and a successful instantiation replaces any earlier instance
 * with that id. Hosts from makeHost turn plugin requests into API calls, main-thread toasts,
 * screen changes and a single dialog flow, which dismissDialog clears. autoload tries each
 * eligible plugin at most once per process.
 */
package org.belnelor.kick.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import dalvik.system.DexClassLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.belnelor.kick.data.SkyArgApi
import org.belnelor.kick.plugin.api.EntryPoint
import org.belnelor.kick.plugin.api.PluginHost
import java.io.File
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL

/**
 * 论坛插件加载器：
 *   - 服务器下发 dex，本地按 URL 与更新时间缓存；
 *   - DexClassLoader 加载入口类并新建实例，入口类没实现 EntryPoint 时
 *     用 ReflectEntryPoint 反射转发；
 *   - 在主线程调用入口的 onLoad(PluginHost)。
 */
object PluginRuntime {

    class LoadResult(val ok: Boolean, val message: String)

    /** 宿主持有的当前 Activity，插件取它做 UI。 */
    @Volatile
    var currentActivity: Activity? = null

    /**
     * Holds at most one dialog; a later showDialog replaces a pending one without running its
     * onDismiss.
     */
    val dialogState = MutableStateFlow<PluginDialog?>(null)

    /** 插件请求弹出的对话框。 */
    data class PluginDialog(
        val title: String,
        val body: String,
        val imageDataUrl: String,
        val buttonText: String,
        val onDismiss: () -> Unit
    )

    /** 已加载的入口类实例，按插件 id。卸载时用。 */
    private val loaded = LinkedHashMap<String, EntryPoint>()

    /** 每个插件最近一次加载结果，按插件 id，给 UI 显示状态。 */
    val lastResult = LinkedHashMap<String, LoadResult>()

    /**
     * Ids autoload has already tried; entries are never removed, so a failed plugin is not retried
     * by autoload, though load can still be called directly.
     */
    private val attempted = HashSet<String>()

    // 入口类没实现 EntryPoint 时，用反射把调用转发到入口类实例。
    private class ReflectEntryPoint(private val raw: Any) : EntryPoint {
        // Takes the first public onLoad with one parameter whatever its type; Method.invoke throws
        // at call time if that type does not accept the host.
        private val loadMethod: Method? = runCatching {
            raw.javaClass.methods.firstOrNull { it.name == "onLoad" && it.parameterTypes.size == 1 }
        }.getOrNull()
        private val unloadMethod: Method? = runCatching {
            raw.javaClass.methods.firstOrNull { it.name == "onUnload" && it.parameterTypes.isEmpty() }
        }.getOrNull()
        override fun onLoad(host: PluginHost) {
            // A missing onLoad becomes a failed load, since load catches it and records the
            // message.
            val method = loadMethod ?: throw IllegalStateException("入口类没有 onLoad 方法")
            method.invoke(raw, host)
        }
        override fun onUnload() {
            runCatching { unloadMethod?.invoke(raw) }
        }
    }

    fun isLoaded(id: String): Boolean = loaded.containsKey(id)
    fun loadedIds(): Set<String> = loaded.keys.toSet()
    /**
     * Records an entry point obtained elsewhere; it neither calls onLoad nor unloads an instance
     * already stored under the id.
     */
    fun registerLoaded(id: String, ep: EntryPoint, message: String) {
        loaded[id] = ep
        lastResult[id] = LoadResult(true, message)
    }

    /**
     * For id "abc" this is filesDir/plugins/abc.dex; ensureDex keeps abc.url beside it.
     */
    fun dexFile(context: Context, pluginId: String): File {
        val dir = File(context.filesDir, "plugins")
        dir.mkdirs()
        return File(dir, "$pluginId.dex")
    }

    fun unload(id: String) {
        // Removing before onUnload means the id counts as unloaded even if onUnload throws.
        val ep = loaded.remove(id)
        if (ep != null) {
            runCatching { ep.onUnload() }
        }
    }

    /** 确保 dex 在位 → DexClassLoader → 实例化入口类 → 主线程 onLoad。先卸载同 id 的旧实例。 */
    suspend fun load(context: Context, api: SkyArgApi, plugin: ForumPlugin, host: PluginHost): LoadResult =
        withContext(Dispatchers.IO) {
            val id = plugin.id
            runCatching {
                val dex = ensureDex(context, api, plugin)
                // One optimized-output directory is shared by every plugin.
                val optDir = File(context.filesDir, "plugins/opt").apply { mkdirs() }
                val loader = DexClassLoader(
                    dex.absolutePath, optDir.absolutePath, null, PluginRuntime::class.java.classLoader
                )
                val cls = loader.loadClass(plugin.ktEntryClass)
                val raw = cls.getDeclaredConstructor().newInstance()
                val ep = if (raw is EntryPoint) raw else ReflectEntryPoint(raw!!)

                // The old instance is unloaded only after the new class is instantiated, so a
                // failure in download, class lookup or construction leaves the old plugin running.
                unload(id)
                loaded[id] = ep
                // Set before onLoad; if onLoad throws, getOrElse overwrites it with the failure.
                lastResult[id] = LoadResult(true, "已加载 v${plugin.version}")
                // On failure the entry is dropped without onUnload and the exception is rethrown
                // into getOrElse.
                try { withContext(Dispatchers.Main) { ep.onLoad(host) } } catch (e: Throwable) { loaded.remove(id); throw e }
                LoadResult(true, "加载成功")
            }.getOrElse { e ->
                val msg = "加载失败：${e.javaClass.simpleName}: ${e.message ?: "未知错误"}"
                lastResult[id] = LoadResult(false, msg)
                LoadResult(false, msg)
            }
        }

    /** 确保 dex 已在本地：URL 与更新时间都没变就直接用缓存，否则重新下载。返回 dex 文件。 */
    private fun ensureDex(context: Context, api: SkyArgApi, plugin: ForumPlugin): File {
        val dest = dexFile(context, plugin.id)
        val absUrl = api.absoluteUrl(plugin.ktDexUrl)
        // A change in either the URL or updatedAt makes the stored stamp differ and forces a new
        // download.
        val stamp = absUrl + "\n" + plugin.updatedAt
        // A missing or zero-length dex is always fetched again.
        if (dest.exists() && dest.length() > 0) {
            val stampFile = File(dest.parentFile, "${plugin.id}.url")
            if (stampFile.exists() && runCatching { stampFile.readText() }.getOrNull() == stamp) {
                return dest
            }
        }
        downloadTo(absUrl, dest)
        File(dest.parentFile, "${plugin.id}.url").writeText(stamp)
        return dest
    }

    private fun downloadTo(urlStr: String, dest: File) {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 BelneLor"
            )
            setRequestProperty("Accept", "*/*")
        }
        try {
            // A non-2xx status aborts before dest is opened.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("下载 dex 失败 HTTP ${conn.responseCode}")
            }
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output, 64 * 1024)
                }
            }
            // An empty body still leaves a zero-length file, which ensureDex treats as absent next
            // time.
            if (dest.length() == 0L) throw IllegalStateException("下载的 dex 是空的")
        } finally {
            conn.disconnect()
        }
    }
    /** 加载所有启用、带代码、尚未加载且本进程还没尝试过的插件，每个只尝试一次；开始了就做完，不随调用方取消。 */
    suspend fun autoload(
        context: Context,
        api: SkyArgApi,
        plugins: List<ForumPlugin>,
        hostFactory: (ForumPlugin) -> PluginHost
    ) = withContext(NonCancellable) {
        for (plugin in plugins) {
            if (!plugin.enabled) continue
            if (!plugin.hasKtCode) continue
            if (isLoaded(plugin.id)) continue
            // add returns false for an id already present, so the id is marked before loading and
            // a failed load still counts as tried.
            if (!attempted.add(plugin.id)) continue
            // Plugins load one after another; each outcome is kept only in lastResult.
            load(context, api, plugin, hostFactory(plugin))
        }
    }

    /**
     * Toast, screen and dialog work is posted here because plugins may call the host from any
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 供宿主使用：建一个把 host 接口绑到本 runtime 的真实宿主。 */
    fun makeHost(
        context: Context,
        api: SkyArgApi,
        pluginPackage: () -> String,
        openScreen: (name: String, arg: String?) -> Unit
    ): PluginHost = object : PluginHost {
        override fun pluginPackage(): String = pluginPackage.invoke()
        override fun appContext(): Context = context.applicationContext
        override fun activity(): Activity? = currentActivity
        override fun toast(msg: String) {
            mainHandler.post { Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show() }
        }
        // Blocks the calling thread until api.raw returns, giving plugins a synchronous string
        // result.
        override fun apiGet(path: String): String = runBlocking { api.raw("GET", path) }
        override fun apiPost(path: String, body: String): String =
            runBlocking { api.raw("POST", path, JSONObject(body)) }
        override fun apiDelete(path: String): String = runBlocking { api.raw("DELETE", path) }
        override fun openScreen(name: String, arg: String?) {
            mainHandler.post { openScreen.invoke(name, arg) }
        }
        override fun showDialog(
            title: String, body: String, imageDataUrl: String,
            buttonText: String, onDismiss: () -> Unit
        ) {
            mainHandler.post {
                dialogState.value = PluginDialog(title, body, imageDataUrl, buttonText, onDismiss)
            }
        }
    }

    /** 关闭插件对话框并触发 onDismiss 回调。 */
    fun dismissDialog() {
        // Clearing before the callback means the dialog is closed once even if onDismiss throws;
        // that error is discarded.
        val d = dialogState.value ?: return
        dialogState.value = null
        runCatching { d.onDismiss() }
    }
}
