/*
 * Chooses at startup between a Compose UI and a WebView UI, based on the style value read through
 * UiStyle. The Compose path provides a SettingsStore to the tree and scales text by the stored
 * uiScale. The WebView path loads a bundled HTML page and exposes a JavaScript bridge named
 * SkyArgApp. That bridge can switch the style, which persists it and recreates the activity so
 * onCreate picks again, and can save or load a session token in an app-private JSON file. The
 * WebView path also starts a background version check that may offer a browser download.
 */
package org.belnelor.kick

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.belnelor.kick.core.LocalSettingsStore
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.core.UiStyle
import org.belnelor.kick.ui.AppRoot
import org.belnelor.kick.ui.theme.SkyArgTheme
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 启动器：按“UI 风格”开关，进入原生（Kotlin+Compose）或 WebView（Web）界面。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 首行安装崩溃兜底（WebView 分支与 Compose 分支共用）。
        org.belnelor.kick.core.CrashGuard.install(this)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Returning here skips setContent, so each activity instance installs only one UI tree; a
        // recreate() from the bridge brings control back to this check.
        if (UiStyle.read(applicationContext) == UiStyle.WEBVIEW) {
            startWebUi()
            return
        }
        val store = SettingsStore(applicationContext)
        setContent {
            CompositionLocalProvider(LocalSettingsStore provides store) {
                SkyArgTheme(store.state) {
                    // 字体缩放：在 SkyArgTheme 内覆盖 LocalDensity.fontScale（叠加系统字体比例），驱动全局文字缩放。
                    val baseDensity = LocalDensity.current
                    val uiScale = store.state.uiScale
                    CompositionLocalProvider(
                        LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * uiScale),
                    ) {
                        AppRoot()
                    }
                }
            }
        }
    }

    private fun startWebUi() {
        val webView = WebView(this)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Page scripts reach switchUi, saveSession and loadSession through window.SkyArgApp; these
        // calls arrive on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(UiSwitchBridge(this), "SkyArgApp")
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.webViewClient = WebViewClient()

        val root = FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        // With edge-to-edge enabled, padding the container by the system bar insets keeps the page
        // out from under the status and navigation bars; returning CONSUMED stops the insets from
        // reaching the children.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        webView.loadUrl("file:///android_asset/pages/home/index.html")
        setContentView(root)
        // 单独轻量查一次云端版本，
        // 有新版则 AlertDialog 询问，同意才跳系统浏览器下载。最新/失败均静默。
        checkUpdateForWebUi()
    }

    /**
     * WebView 壳版本检查：GET /api/settings 取 version，与本机 versionCode 比，大于则弹窗询问下载。
     * 失败静默。
     */
    private fun checkUpdateForWebUi() {
        // If the lookup fails, current falls back to 0, so any positive server version then
        // triggers the prompt.
        val current = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // toInt() keeps only the low 32 bits of longVersionCode, which is the part that
            // versionCode reports on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (_: Throwable) {
            0
        }
        // Network I/O is not allowed on the main thread, so the fetch runs on a raw thread and
        // posts its UI work back with runOnUiThread.
        Thread {
            try {
                val conn = (URL("https://forum-updates.example/api/settings").openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val json = JSONObject(text)
                // A missing or non-numeric version reads as 0, so for any non-negative current the
                // check ends at the next line.
                val latest = json.optInt("version", 0)
                if (latest <= current) return@Thread
                val url = json.optString("downloadUrl")
                runOnUiThread {
                    // A style switch may have recreated the activity meanwhile; a finished one can't show a dialog.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("发现新版本")
                        .setMessage("云端最新版本号 ${latest}，当前 ${current}。要跳到系统浏览器下载安装包吗？")
                        .setPositiveButton("去更新") { _, _ ->
                            try {
                                // An empty or absent downloadUrl falls back to a fixed APK link.
                                val u = url.ifBlank { "https://forum-updates.example/apk/client.apk" }
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                            } catch (_: Throwable) {}
                        }
                        .setNegativeButton("下次再说", null)
                        .show()
                }
            } catch (_: Throwable) {}
        }.start()
    }

    private class UiSwitchBridge(private val activity: MainActivity) {
        /**
         * The session file lives under the app's private filesDir, in a data subfolder.
         */
        private fun shareFile(): File = File(activity.applicationContext.filesDir, "data/pair_session.json")

        @JavascriptInterface
        fun switchUi(style: String) {
            // Any value other than WEBVIEW becomes KOTLIN, so only those two styles are ever
            // persisted.
            val normalized = if (style == UiStyle.WEBVIEW) UiStyle.WEBVIEW else UiStyle.KOTLIN
            activity.runOnUiThread {
                // The write must come before recreate(), because the new instance's onCreate reads
                // this value to choose its UI.
                UiStyle.write(activity.applicationContext, normalized)
                activity.recreate()
            }
        }

        @JavascriptInterface
        fun saveSession(token: String) {
            try {
                val file = shareFile()
                file.parentFile?.mkdirs()
                // A blank token clears the session by deleting the file; mkdirs has already run
                // either way.
                if (token.isBlank()) {
                    file.delete()
                    return
                }
                val session = JSONObject()
                    .put("token", token)
                    .put("updatedAt", System.currentTimeMillis())
                // Stored as an object holding token and updatedAt in epoch millis, and this whole
                // JSON text is what loadSession hands back.
                file.writeText(session.toString())
            } catch (_: Throwable) {
            }
        }

        @JavascriptInterface
        fun loadSession(): String = try {
            // Returns the raw JSON text, or an empty string when the file is missing or
            // unreadable, so the page always receives a string.
            shareFile().takeIf { it.exists() }?.readText().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
}
