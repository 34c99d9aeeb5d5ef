package org.belnelor.kick.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post
import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.plugin.PluginRuntime
import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.MotionSpec

@Composable
private fun NeedLogin(hint: String, onLogin: () -> Unit) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState(Icons.Filled.Person, "还没登录", hint, "去登录", onLogin)
        Spacer(Modifier.size(8.dp))
        Text("也可以先逛逛首页和插件。", Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// The create item starts a new post instead of switching tabs.
private fun onNavItemSelected(
    item: NavItem,
    index: Int,
    repository: ForumRepository,
    post: MutableState<Post?>,
    indexState: MutableIntState,
    busy: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    // For the create item the index is ignored, so the selected tab stays where it was.
    if (item.key == "CREATE") startCreate(repository, post, indexState, busy, visible, scope, snackbar) else indexState.intValue = index
}

@Composable
private fun UpdatePromptText(latestVersion: Int, repository: ForumRepository) {
    Text("云端最新版本号 $latestVersion，当前 ${repository.appVersionCode}。要跳到系统浏览器下载安装包吗？")
}

// Dismisses the update prompt and opens the download page in the system browser.
private fun openDownloadPage(updateInfo: MutableState<Pair<Int, String>?>, url: String, context: Context) {
    // The prompt is cleared before launching, so it closes even when no activity can handle the
    // intent.
    setPair(updateInfo, null)
    runCatching {
        // A blank URL falls back to the fixed download page. runCatching swallows launch failures
        // such as a missing browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.ifBlank { "https://forum-downloads.example" })))
    }
}

// Decodes a base64 "data:image" URL into a bitmap; null when it isn't one or decoding fails.
private fun decodeDataImage(dataUrl: String): Bitmap? {
    if (!dataUrl.startsWith("data:image")) return null
    return runCatching {
        val payload = dataUrl.substringAfter("base64,", "")
        // Because runCatching is inline, this return exits decodeDataImage directly with null when
        // the "base64," marker is missing or nothing follows it, so Base64.decode never runs on an
        // empty payload.
        if (payload.isBlank()) return null
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        // Malformed base64 throws and is caught by runCatching; bytes that are not a decodable
        // image make decodeByteArray return null. Either way the caller gets null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/**
 * The new screen slides in from a full width to the right, while the old one drifts only a third
 * of its width left (on a 1080 px wide screen, to -360). The old screen fades out in 150 ms,
 * before the new one finishes its 250 ms fade-in.
 */
private fun navTransition(): ContentTransform = slideInHorizontally(
    animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
    initialOffsetX = { it }
) + fadeIn(animationSpec = tween(250, easing = MotionSpec.standard)) togetherWith
        slideOutHorizontally(
            animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
            targetOffsetX = { -it / 3 }
        ) + fadeOut(animationSpec = tween(150, easing = MotionSpec.standard))

private fun assignPost(state: MutableState<Post?>, post: Post?) { state.value = post }
private fun assignText(state: MutableState<String>, value: String) { state.value = value }
private fun assignUrl(state: MutableState<String>, value: String) { state.value = value }
private fun assignPlugin(state: MutableState<ForumPlugin?>, value: ForumPlugin?) { state.value = value }
private fun assignDetailPost(state: MutableState<Post?>, value: Post?) { state.value = value }
private fun setTabIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setPair(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) { state.value = value }
private fun currentDialog(state: State<PluginRuntime.PluginDialog?>): PluginRuntime.PluginDialog? = state.value
