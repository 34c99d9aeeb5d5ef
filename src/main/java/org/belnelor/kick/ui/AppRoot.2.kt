package org.belnelor.kick.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belnelor.kick.core.CrashGuard
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post
import org.belnelor.kick.plugin.ForumPlugin

private val RAIL_BREAKPOINT = 600.dp

/**
 * These accessors are chosen by receiver type alone, so any MutableState<Post?> exposes both
 * detailPost and editingPost.
 */
private var MutableIntState.navIndex: Int get() = intValue; set(v) { intValue = v }

private var MutableState<Post?>.detailPost: Post? get() = value; set(v) { value = v }

private var MutableState<String?>.errorMessage: String? get() = value; set(v) { value = v }

private val MutableState<ForumPlugin?>.selectedPlugin: ForumPlugin? get() = value

private var MutableState<Boolean>.sheetOpen: Boolean get() = value; set(v) { value = v }

private var MutableState<Boolean>.loginPromptOpen: Boolean get() = value; set(v) { value = v }

private var MutableState<Boolean>.dialogOpen: Boolean get() = value; set(v) { value = v }

private var MutableState<Post?>.editingPost: Post? get() = value; set(v) { value = v }

private val MutableState<String?>.pluginRoute: String? get() = value

/**
 * Clears both the shown message and what CrashGuard holds for this context.
 */
private fun MutableState<String?>.clearCrashState(context: Context) {
    errorMessage = null
    CrashGuard.clear(context)
}

private var MutableState<Pair<Int, String>?>.updateInfo: Pair<Int, String>? get() = value; set(v) { value = v }

private var MutableIntState.updateSeenVersion: Int get() = intValue; set(v) { intValue = v }

private var MutableState<Boolean>.menuOpen: Boolean get() = value; set(v) { value = v }

private fun checkUpdate(
    repository: ForumRepository,
    seenVersion: MutableIntState,
    updateInfo: MutableState<Pair<Int, String>?>
) {
    val site = repository.site
    // The prompt appears only when the site version is newer than both the installed build and the
    // last version already shown. For example, with app 5, site 7 and seen 0, the prompt shows and
    // seen becomes 7. The next check with site 7 stays quiet.
    if (site.version > repository.appVersionCode &&
        site.version > seenVersion.updateSeenVersion
    ) {
        // Record the version before showing it, so the same release never prompts twice.
        seenVersion.updateSeenVersion = site.version
        updateInfo.updateInfo = site.version to site.downloadUrl
    }
}

/** 在协程里弹一条短提示。 */
private fun showToast(scope: CoroutineScope, hostState: SnackbarHostState, text: String) {
    // showSnackbar suspends until dismissed, so it runs in its own coroutine.
    scope.launch { hostState.showSnackbar(text) }
}

/** 打开发帖：未登录时改为打开登录提示。 */
private fun startCreate(
    repository: ForumRepository,
    editingPost: MutableState<Post?>,
    navIndex: MutableIntState,
    loginPromptOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Clear any previous edit so the create screen starts empty instead of reopening the last
    // edited post.
    editingPost.editingPost = null
    when {
        repository.isLoggedIn -> navIndex.navIndex = 1
        else -> {
            // A guest is sent to the sheet with the login prompt, and the create tab is never
            // opened.
            loginPromptOpen.loginPromptOpen = true
            sheetOpen.sheetOpen = true
            showToast(scope, snackbarHostState, "先登录才能发帖")
        }
    }
}

/** 执行插件请求的跳转：只认这几个页面，其余提示未知页面。 */
private fun openPluginScreen(
    repository: ForumRepository,
    detailPost: MutableState<Post?>,
    navIndex: MutableIntState,
    editingPost: MutableState<Post?>,
    loginPromptOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    route: String,
    postId: String?
) {
    // These indices must match the order of navItems in AppRootContent: 0 home, 1 create, 2
    // plugins, 3 me, 4 settings.
    when (route) {
        "home" -> { detailPost.detailPost = null; navIndex.navIndex = 0 }
        "detail" -> {
            // The post is looked up only among posts the repository already holds. A post that
            // isn't loaded shows a toast instead of opening.
            val post = repository.posts.find { it.id == postId }
            when {
                // Switch to the home tab first so the detail view opens over home rather than over
                // whichever tab was active.
                post != null -> { navIndex.navIndex = 0; detailPost.detailPost = post }
                else -> showToast(scope, snackbarHostState, "插件要打开的帖子不存在")
            }
        }
        "create" -> startCreate(
            repository, editingPost, navIndex, loginPromptOpen, sheetOpen, scope, snackbarHostState
        )
        "plugins" -> navIndex.navIndex = 2
        "me", "profile" -> navIndex.navIndex = 3
        "settings" -> navIndex.navIndex = 4
        else -> showToast(scope, snackbarHostState, "插件请求了未知页面：${route}")
    }
}

/** 根布局：宽屏时侧边导航，窄屏时给底栏留出提示条的空间。 */
@Composable
private fun AppRootContent(
    detailPost: MutableState<Post?>,
    errorMessage: MutableState<String?>,
    selectedPlugin: MutableState<ForumPlugin?>,
    sheetOpen: MutableState<Boolean>,
    loginPromptOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    navIndex: MutableIntState,
    scope: CoroutineScope,
    onMenuClick: () -> Unit,
    editingPost: MutableState<Post?>,
    updateInfo: MutableState<Pair<Int, String>?>,
    repository: ForumRepository,
    menuOpen: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    context: Context,
    pluginRoute: MutableState<String?>
) {
    val navItems = listOf(
        NavItem("HOME", "首页", Icons.Filled.Home),
        NavItem("CREATE", "发帖", Icons.Filled.Add),
        NavItem("PLUGINS", "插件", Icons.Filled.Extension),
        NavItem("ME", "我的", Icons.Filled.Person),
        NavItem("SETTINGS", "设置", Icons.Filled.Settings)
    )
    // Only these states count as overlays. The menu, dialog and editing state do not.
    val hasOverlay = detailPost.detailPost != null || errorMessage.errorMessage != null ||
        selectedPlugin.selectedPlugin != null || sheetOpen.sheetOpen || loginPromptOpen.loginPromptOpen

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val showRail = maxWidth >= RAIL_BREAKPOINT
        Scaffold(
            snackbarHost = {
                SnackbarHost(snackbarHostState) { data ->
                    Snackbar(data, modifier = Modifier.padding(bottom = if (showRail) 0.dp else 88.dp))
                }
            }
        ) { padding ->
            appRootBody(
                hasOverlay = hasOverlay,
                navIndex = navIndex,
                scope = scope,
                showRail = showRail,
                onMenuClick = onMenuClick,
                sheetOpen = sheetOpen,
                loginPromptOpen = loginPromptOpen,
                detailPost = detailPost,
                errorMessage = errorMessage,
                selectedPlugin = selectedPlugin,
                editingPost = editingPost,
                snackbarHostState = snackbarHostState,
                updateInfo = updateInfo,
                navItems = navItems,
                repository = repository,
                menuOpen = menuOpen,
                dialogOpen = dialogOpen,
                context = context,
                pluginRoute = pluginRoute,
                padding = padding
            )
        }
    }
}
