/*
 * Builds the top-level Compose UI of the forum client. AppRoot creates the ForumRepository and the
 * shared navigation and overlay states, runs bootstrap, periodic polling and plugin loading, and
 * passes every state down through AppRootScreen, AppRootContent and appRootBody. Navigation is
 * plain mutable state: a tab index plus nullable or boolean overlay states (login sheet, tags,
 * post, user profile, plugin). The body shows the highest-priority open overlay, or else the tab
 * pages with a bottom bar or, on wide windows, a rail. Plugins reach this navigation through
 * openPluginScreen, composing goes through startCreate, and update prompts come from checkUpdate.
 */
package org.belnelor.kick.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.belnelor.kick.core.CrashGuard
import org.belnelor.kick.core.LocalSettingsStore
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.data.Post
import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.plugin.PluginRuntime
import org.belnelor.kick.ui.component.CrashNotice
import org.belnelor.kick.ui.component.decodeDataImage
import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.MotionSpec
import org.belnelor.kick.ui.component.tapHaptic
import org.belnelor.kick.ui.screen.AuthScreen
import org.belnelor.kick.ui.screen.OtherProfileScreen
import org.belnelor.kick.ui.screen.PluginDetailScreen
import org.belnelor.kick.ui.screen.PostDetailScreen
import org.belnelor.kick.ui.screen.TagsScreen

/**
 * Owns every state that must outlive the inner screens. The overlay states use remember and so
 * reset on recreation, while the tab and the last prompted update version use rememberSaveable.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val store = LocalSettingsStore.current
    // Keyed on the settings store, so a different store instance yields a new repository.
    val repository = remember(store) { ForumRepository(context, store) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Only the tab survives configuration change and process recreation; the opened post, plugin
    // and dialogs reset.
    val selectedTab = rememberSaveable { mutableIntStateOf(TAB_HOME) }
    val openedPost = remember { mutableStateOf<Post?>(null) }
    val openedPlugin = remember { mutableStateOf<ForumPlugin?>(null) }
    val authOpen = remember { mutableStateOf(false) }
    val pendingCompose = remember { mutableStateOf(false) }
    val editingPost = remember { mutableStateOf<Post?>(null) }
    // Seeded once from the crash record CrashGuard holds for this context; a non-null value makes
    // CrashNotice show.
    val lastCrash = remember { mutableStateOf(CrashGuard.lastCrash(context)) }
    // Clears the stored record as well as the local state, so the notice is not re-seeded from
    // CrashGuard when AppRoot is recreated.
    val onCrashDismiss = remember(context) {
        {
            CrashGuard.clear(context)
            lastCrash.value = null
        }
    }
    // Holds (latest version code, download URL) while the update dialog should show; null hides
    // it.
    val updateInfo = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Highest version already prompted, kept across recreation so each version is offered once; 0
    // means none yet.
    val promptedVersion = rememberSaveable { mutableIntStateOf(0) }

    // Splash is held at most 8 seconds, then it clears regardless. It also clears
    // as soon as bootstrap returns.
    val showSplash = remember { mutableStateOf(true) }
    // Fallback timer. Whichever of this effect and the bootstrap effect finishes first hides the
    // splash, and setting false a second time changes nothing.
    LaunchedEffect(Unit) {
        delay(8000)
        showSplash.value = false
    }
    LaunchedEffect(Unit) {
        // Suspends until bootstrap returns. The first update check runs only afterwards, so
        // checkUpdate reads repository.site after bootstrap has run.
        repository.bootstrap()
        showSplash.value = false
        checkUpdate(repository, promptedVersion, updateInfo)
        // tick counts the polls. It starts at 1, so without settings changes content is refetched
        // at ticks 3, 6 and 9, that is at 45 s, 90 s and 135 s.
        var tick = 1
        // Every 15 s: poll the site settings, re-fetch content when the poll returns
        // true or on every 3rd tick, and check for an app update.
        while (true) {
            // The loop has no exit; it ends only when this effect's coroutine is cancelled as
            // AppRoot leaves composition, which takes effect at this delay or another suspension
            // point.
            delay(15_000)
            val changed = repository.pollSiteSettings()
            // A reported settings change refetches at once, whatever the tick; otherwise only
            // every third tick does.
            if (changed || tick % 3 == 0) repository.refreshContent()
            checkUpdate(repository, promptedVersion, updateInfo)
            tick++
        }
    }

    // Load the plugins; re-run when the plugin list or a plugin's update time changes.
    val pluginsKey = repository.plugins.joinToString(",") { "${it.id}@${it.updatedAt}" }
    // For plugins a (updatedAt 5) and b (updatedAt 7) the key is "a@5,b@7". Adding, removing or
    // updating a plugin changes the key, which cancels the running effect and starts a new
    // autoload.
    LaunchedEffect(pluginsKey) {
        // Plugins get the hosting Activity, or null when the composition's context is not an
        // Activity.
        PluginRuntime.currentActivity = context as? Activity
        // Each plugin gets a host whose package name is read from that plugin. The host's
        // navigation callback passes the requested path and title into openPluginScreen as route
        // and postId.
        PluginRuntime.autoload(
            context,
            repository.api,
            repository.plugins,
            { p ->
                PluginRuntime.makeHost(context, repository.api, { p.ktPackageName }) { path, title ->
                    openPluginScreen(
                        repository, openedPost, selectedTab, editingPost,
                        pendingCompose, authOpen, scope, snackbar, path, title,
                    )
                }
            },
        )
    }

    // Descendants read this same repository through LocalRepo.
    CompositionLocalProvider(LocalRepo provides repository) {
        // All state is passed down explicitly. AppRootScreen adds only its own tags and profile
        // overlay states.
        AppRootScreen(
            openedPost = openedPost,
            openedPlugin = openedPlugin,
            authOpen = authOpen,
            snackbar = snackbar,
            selectedTab = selectedTab,
            scope = scope,
            onCrashDismiss = onCrashDismiss,
            pendingCompose = pendingCompose,
            editingPost = editingPost,
            repository = repository,
            lastCrash = lastCrash,
            updateInfo = updateInfo,
            context = context,
            showSplash = showSplash,
        )
    }
}

/**
 * Tab indexes in navigation order. They match the positions in AppRootContent's navItems and the
 * literal indexes that startCreate and openPluginScreen assign.
 */
private const val TAB_HOME = 0
private const val TAB_CREATE = 1
private const val TAB_PLUGINS = 2
private const val TAB_ME = 3
private const val TAB_SETTINGS = 4

// Window width from which a navigation rail is used.
private val RAIL_BREAKPOINT = 600.dp

/** AppRoot 的画面：页面与覆盖层，其上是崩溃提示、插件对话框和启动画面。 */
@Composable
private fun AppRootScreen(
    openedPost: MutableState<Post?>,
    openedPlugin: MutableState<ForumPlugin?>,
    authOpen: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    selectedTab: MutableIntState,
    scope: CoroutineScope,
    onCrashDismiss: () -> Unit,
    pendingCompose: MutableState<Boolean>,
    editingPost: MutableState<Post?>,
    repository: ForumRepository,
    lastCrash: MutableState<String?>,
    updateInfo: MutableState<Pair<Int, String>?>,
    context: Context,
    showSplash: MutableState<Boolean>,
) {
    // These two overlay states are not touched by AppRoot or openPluginScreen, so they are created
    // here and reset whenever this screen leaves composition.
    val tagsOpen = remember { mutableStateOf(false) }
    val profileUser = remember { mutableStateOf<String?>(null) }
    // Splash fade-out length in milliseconds.
    val durationMs = 300
    Box(Modifier.fillMaxSize()) {
        // menuOpen is the compose that waits for a login.
        AppRootContent(
            detailPost = openedPost,
            profileUser = profileUser,
            selectedPlugin = openedPlugin,
            sheetOpen = authOpen,
            tagsOpen = tagsOpen,
            snackbarHostState = snackbar,
            navIndex = selectedTab,
            scope = scope,
            editingPost = editingPost,
            updateInfo = updateInfo,
            repository = repository,
            menuOpen = pendingCompose,
            context = context,
        )
        // Aligned to the bottom of the content box; dismissing clears lastCrash, which
        // hides the notice.
        CrashNotice(lastCrash.value, onCrashDismiss, Modifier.align(Alignment.BottomCenter))
        // Collects PluginRuntime's dialog state; a non-null value shows one dialog. Both outside
        // dismissal and the button go through PluginRuntime.dismissDialog.
        pluginDialogValue(PluginRuntime.dialogState.collectAsState())?.let { pluginDialog ->
            AlertDialog(
                onDismissRequest = { PluginRuntime.dismissDialog() },
                confirmButton = {
                    TextButton(onClick = { PluginRuntime.dismissDialog() }) {
                        // A blank buttonText falls back to the default label.
                        Text(text = pluginDialog.buttonText.ifBlank { "知道了" })
                    }
                },
                title = { Text(pluginDialog.title) },
                text = {
                    Column {
                        if (pluginDialog.body.isNotBlank()) {
                            Text(pluginDialog.body)
                        }
                        // The decode is cached per imageDataUrl, so recomposition does not decode
                        // again. A null result leaves out both the image and its spacer.
                        val bitmap = remember(pluginDialog.imageDataUrl) { decodeDataImage(pluginDialog.imageDataUrl) }
                        if (bitmap != null) {
                            Spacer(Modifier.height(12.dp))
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                },
            )
        }
        // Drawn last in the Box so that while visible it covers the pages, dialogs and crash
        // notice; it fades out over durationMs once bootstrap returns or 8 s pass.
        AnimatedVisibility(
            visible = showSplash.value,
            modifier = Modifier.fillMaxSize(),
            exit = fadeOut(animationSpec = tween(durationMs)),
        ) {
            splashContent()
        }
    }
}

/**
 * Named property views over the shared states, so a function can read a state under the role it
 * gives it. Each getter and setter goes straight to value or intValue, and selectedPlugin and
 * pluginRoute are read-only.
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
 * Clears both the local message and CrashGuard's stored record for this context.
 */
private fun MutableState<String?>.clearCrashState(context: Context) {
    errorMessage = null
    CrashGuard.clear(context)
}

private var MutableState<Pair<Int, String>?>.updateInfo: Pair<Int, String>? get() = value; set(v) { value = v }

private var MutableIntState.updateSeenVersion: Int get() = intValue; set(v) { intValue = v }

private var MutableState<Boolean>.menuOpen: Boolean get() = value; set(v) { value = v }

/**
 * Prompts at most once per version. With appVersionCode 10, seenVersion 0 and site.version 12,
 * seenVersion becomes 12 and updateInfo becomes (12, downloadUrl). Later polls that still report
 * 12 change nothing, and 13 prompts again. A version at or below the installed one never prompts.
 */
private fun checkUpdate(
    repository: ForumRepository,
    seenVersion: MutableIntState,
    updateInfo: MutableState<Pair<Int, String>?>
) {
    val site = repository.site
    if (site.version > repository.appVersionCode &&
        site.version > seenVersion.updateSeenVersion
    ) {
        // Recorded before the prompt is set, so after the user dismisses the dialog (updateInfo
        // back to null) the next 15 s poll does not show it again.
        seenVersion.updateSeenVersion = site.version
        updateInfo.updateInfo = site.version to site.downloadUrl
    }
}

/** 在协程里弹一条短提示。 */
private fun showToast(scope: CoroutineScope, hostState: SnackbarHostState, text: String) {
    // Launched so that the suspending showSnackbar does not block the caller; SnackbarHostState
    // shows the messages one after another.
    scope.launch { hostState.showSnackbar(text) }
}

/** 打开发帖：未登录时改为打开登录提示。 */
internal fun startCreate(
    repository: ForumRepository,
    editingPost: MutableState<Post?>,
    navIndex: MutableIntState,
    loginPromptOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Cleared first, so the compose tab starts a new post instead of editing one that
    // PostDetailScreen's onOpenPost set earlier.
    editingPost.editingPost = null
    when {
        repository.isLoggedIn -> navIndex.navIndex = 1
        else -> {
            // loginPromptOpen is the pendingCompose state. Once it is set, a successful login in
            // AuthScreen's onLoggedIn clears it and switches to the compose tab, while closing
            // AuthScreen clears it without switching.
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
    // Routes are matched exactly. An unmatched route, or a "detail" whose post is not found, only
    // shows a snackbar and leaves navigation unchanged.
    when (route) {
        "home" -> { detailPost.detailPost = null; navIndex.navIndex = 0 }
        "detail" -> {
            // Searches only the posts the repository already holds in memory.
            val post = repository.posts.find { it.id == postId }
            when {
                // Switching to home first means that closing the detail overlay lands on the home
                // tab.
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
    profileUser: MutableState<String?>,
    selectedPlugin: MutableState<ForumPlugin?>,
    sheetOpen: MutableState<Boolean>,
    tagsOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    navIndex: MutableIntState,
    scope: CoroutineScope,
    editingPost: MutableState<Post?>,
    updateInfo: MutableState<Pair<Int, String>?>,
    repository: ForumRepository,
    menuOpen: MutableState<Boolean>,
    context: Context,
) {
    // List order defines the tab indexes (TAB_HOME to TAB_SETTINGS). The list is rebuilt on every
    // recomposition.
    val navItems = listOf(
        NavItem("HOME", "首页", Icons.Filled.Home),
        NavItem("CREATE", "发帖", Icons.Filled.Add),
        NavItem("PLUGINS", "插件", Icons.Filled.Extension),
        NavItem("ME", "我的", Icons.Filled.Person),
        NavItem("SETTINGS", "设置", Icons.Filled.Settings)
    )
    // True when any overlay is open. appRootBody then shows one overlay in place of the pages and
    // the navigation.
    val hasOverlay = detailPost.detailPost != null || profileUser.value != null ||
        selectedPlugin.selectedPlugin != null || sheetOpen.sheetOpen || tagsOpen.value

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: a 700 dp wide window uses the rail, while a 400 dp one uses the bottom bar.
        val showRail = maxWidth >= RAIL_BREAKPOINT
        // With the bottom bar, snackbars are lifted 88 dp so they clear it; the rail sits at the
        // side, so no lift is applied.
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
                sheetOpen = sheetOpen,
                tagsOpen = tagsOpen,
                detailPost = detailPost,
                profileUser = profileUser,
                selectedPlugin = selectedPlugin,
                editingPost = editingPost,
                snackbarHostState = snackbarHostState,
                updateInfo = updateInfo,
                navItems = navItems,
                repository = repository,
                menuOpen = menuOpen,
                context = context,
                padding = padding
            )
        }
    }
}

/** 脚手架里的内容：有覆盖层时只显示最上面那个，否则是页面加底栏（宽屏时侧边栏）；另有更新提示。 */
@Composable
private fun appRootBody(
    hasOverlay: Boolean,
    navIndex: MutableIntState,
    scope: CoroutineScope,
    showRail: Boolean,
    sheetOpen: MutableState<Boolean>,
    tagsOpen: MutableState<Boolean>,
    detailPost: MutableState<Post?>,
    profileUser: MutableState<String?>,
    selectedPlugin: MutableState<ForumPlugin?>,
    editingPost: MutableState<Post?>,
    snackbarHostState: SnackbarHostState,
    updateInfo: MutableState<Pair<Int, String>?>,
    navItems: List<NavItem>,
    repository: ForumRepository,
    menuOpen: MutableState<Boolean>,
    context: Context,
    padding: PaddingValues,
) {
    // The names the overlays and pages below use for these states.
    val authOpen = sheetOpen; val selectedPost = detailPost
    val pluginDetail = selectedPlugin; val lastPost = editingPost; val backArmed = menuOpen; val selectedTab = navIndex
    val isOverlay = hasOverlay
    val useRail = showRail
    // The Scaffold padding is applied once here, around both the overlays and the pages.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        if (isOverlay) {
            // Back closes one overlay per press, in the same priority as the rendering below
            // (login, tags, post, profile, plugin), so it closes the visible one. The handler
            // exists only while an overlay is open, so with none open back goes to the system.
            BackHandler {
                when {
                    authOpenValue(authOpen) -> setAuthOpen(authOpen, false)
                    tagsOpenValue(tagsOpen) -> setTagsOpen(tagsOpen, false)
                    selectedPostValue(selectedPost) != null -> setSelectedPost(selectedPost, null)
                    profileUserValue(profileUser)!=null -> setProfileUser(profileUser, null)
                    pluginDetailValue(pluginDetail)!=null -> setPluginDetail(pluginDetail, null)
                }
            }
            if (authOpenValue(authOpen)) {
                // onClose also disarms the pending compose, so a later login started elsewhere
                // does not jump to the compose tab.
                AuthScreen(
                    onClose = { setAuthOpen(authOpen, false); setBackArmed(backArmed, false) },
                    onLoggedIn = {
                        setAuthOpen(authOpen, false)
                        if (backArmedValue(backArmed)) {
                            // Resumes the compose that startCreate deferred until login.
                            setBackArmed(backArmed,false)
                            setSelectedTab(selectedTab,1)
                        }
                    },
                    onMessage = AuthToast(scope, snackbarHostState),
                )
            } else if (tagsOpenValue(tagsOpen)) {
                TagsScreen(
                    onBack = { setTagsOpen(tagsOpen, false) },
                    onToast = TagsToast(scope, snackbarHostState),
                )
            } else if (selectedPostValue(selectedPost) != null) {
                // onOpenPost puts the post into the editing state, closes the detail overlay and
                // opens the compose tab.
                PostDetailScreen(
                    post = selectedPostValue(selectedPost)!!,
                    onClose = { setSelectedPost(selectedPost, null) },
                    onOpenPost = { post ->
                        setLastPost(lastPost, post)
                        setSelectedPost(selectedPost, null)
                        setSelectedTab(selectedTab,1)
                    },
                    onOpenUser = { user -> setProfileUser(profileUser, user) },
                    onMessage = PostDetailToast(scope, snackbarHostState),
                )
            } else if (profileUserValue(profileUser) != null) {
                // Opening a post from a profile sets the post state while the profile stays set.
                // The post overlay ranks above the profile, so the post shows, and closing it
                // returns to the profile.
                OtherProfileScreen(
                    username = profileUserValue(profileUser)!!,
                    onClose = { setProfileUser(profileUser, null) },
                    onOpenPost = { setSelectedPost(selectedPost, it) },
                    onMessage = OtherProfileToast(scope, snackbarHostState),
                )
            } else {
                // Reached only when the other four overlays are closed. hasOverlay being true then
                // means pluginDetail holds a plugin.
                PluginDetailScreen(
                    plugin = pluginDetailValue(pluginDetail)!!,
                    onBack = { setPluginDetail(pluginDetail, null) },
                )
            }
        } else {
            // One page renderer is shared by both layouts, so the rail and the bar show identical
            // pages for the same index.
            val navPage: @Composable (Int) -> Unit = { page -> appRootPageContent(navItems,repository,selectedTab,scope,selectedPost,lastPost,backArmed,authOpen,snackbarHostState,tagsOpen,profileUser,pluginDetail,page) }
            if (useRail) {
                Row(modifier = Modifier.fillMaxSize()) {
                    NavigationRail(
                        modifier = Modifier.fillMaxHeight(),
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        val haptic = tapHaptic()
                        // An item is selected when the tab index equals its position, so navItems
                        // order must match the TAB_ constants.
                        navItems.forEachIndexed { i, item ->
                            NavigationRailItem(
                                selected = selectedTabIndex(selectedTab) == i,
                                onClick = { haptic(); appRootSetIndex(i,selectedTab) },
                                icon = {
                                    Icon(
                                        item.icon,
                                        contentDescription = item.label
                                    )
                                },
                                label = { Text(text = item.label, maxLines = 1) },
                            )
                        }
                    }
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        // Keyed on the tab index, so every tab change plays navTransition. Each
                        // page is built with the index it animates, so the outgoing and incoming
                        // pages render together during the transition.
                        AnimatedContent(
                            targetState = selectedTabIndex(selectedTab),
                            transitionSpec = { navTransition() },
                            label = "navPage"
                        ) { idx ->
                            Box(Modifier.fillMaxSize()) {
                                navPage(idx)
                            }
                        }
                    }
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the pages all the height left after the bar.
                    Box(modifier = Modifier.weight(1f)) {
                        AnimatedContent(
                            targetState = selectedTabIndex(selectedTab),
                            transitionSpec = { navTransition() },
                            label = "navPage"
                        ) { idx ->
                            Box(Modifier.fillMaxSize()) {
                                navPage(idx)
                            }
                        }
                    }
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The bar is capped at 400 dp and centred: in a 500 dp window it is 400 dp
                        // wide, with 50 dp on each side.
                        NavigationBar(
                            modifier = Modifier.widthIn(max = 400.dp),
                            containerColor = MaterialTheme.colorScheme.surfaceContainer,
                            tonalElevation = 3.dp,
                        ) {
                            navigationBarItems(
                                navItems,
                                repository,
                                selectedTab,
                                scope,
                                lastPost,
                                backArmed,
                                authOpen,
                                snackbarHostState,
                            )
                        }
                    }
                }
            }
        }
        // Shown while updateInfo is set, on top of both pages and overlays. "Later" and outside
        // dismissal only clear it, and because checkUpdate already recorded the version, it stays
        // hidden until a newer version arrives.
        updateInfo.value?.let { (latest, url) ->
            AlertDialog(
                onDismissRequest = { setPair(updateInfo, null) },
                confirmButton = { TextButton(onClick = { openDownloadPage(updateInfo, url, context) }, content = updateDownloadText) },
                dismissButton = { TextButton(onClick = { setPair(updateInfo, null) }, content = updateLaterText) },
                title = updateDialogTitle,
                text = { UpdatePromptText(latest, repository) },
            )
        }
    }
}

/**
 * Placeholder for pages that need a login: a centred empty state whose action calls onLogin, plus
 * a note that home and plugins can be browsed without logging in.
 */
@Composable
internal fun NeedLogin(hint: String, onLogin: () -> Unit) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState(Icons.Filled.Person, "还没登录", hint, "去登录", onLogin)
        Spacer(Modifier.size(8.dp))
        Text("也可以先逛逛首页和插件。", Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// The create item starts a new post instead of switching tabs.
internal fun onNavItemSelected(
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
    // The CREATE key, not the index, decides. busy and visible fill startCreate's login-prompt and
    // sheet parameters in that order, and every other item sets the index directly.
    if (item.key == "CREATE") startCreate(repository, post, indexState, busy, visible, scope, snackbar) else indexState.intValue = index
}

@Composable
private fun UpdatePromptText(latestVersion: Int, repository: ForumRepository) {
    // Shows the cloud's latest version code beside the installed one.
    Text("云端最新版本号 $latestVersion，当前 ${repository.appVersionCode}。要跳到系统浏览器下载安装包吗？")
}

// Dismisses the update prompt and opens the download page in the system browser.
private fun openDownloadPage(updateInfo: MutableState<Pair<Int, String>?>, url: String, context: Context) {
    // The prompt is cleared before the launch, so it stays closed whether or not the browser
    // opens. A blank URL falls back to a fixed download address, and runCatching drops any launch
    // failure without a message.
    setPair(updateInfo, null)
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.ifBlank { "https://forum-downloads.example" })))
    }
}

/**
 * Enter slides in from a full width to the right while fading in; exit slides left by a third of
 * the width while fading out faster. For a 1080 px page the new page starts at x = 1080 and the
 * old one ends at x = -360.
 */
private fun navTransition(): ContentTransform = slideInHorizontally(
    animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
    initialOffsetX = { it }
) + fadeIn(animationSpec = tween(MotionSpec.MEDIUM, easing = MotionSpec.standard)) togetherWith
        slideOutHorizontally(
            animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
            targetOffsetX = { -it / 3 }
        ) + fadeOut(animationSpec = tween(MotionSpec.SHORT, easing = MotionSpec.standard))

/**
 * Plain state accessors used by appRootBody; each reads or writes one value and does nothing else.
 */
private fun setSelectedPost(state: MutableState<Post?>, post: Post?) { state.value = post }
private fun assignText(state: MutableState<String>, value: String) { state.value = value }
private fun assignUrl(state: MutableState<String>, value: String) { state.value = value }
private fun setPluginDetail(state: MutableState<ForumPlugin?>, value: ForumPlugin?) { state.value = value }
private fun setLastPost(state: MutableState<Post?>, value: Post?) { state.value = value }
private fun setSelectedTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setPair(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) { state.value = value }
private fun pluginDialogValue(state: State<PluginRuntime.PluginDialog?>): PluginRuntime.PluginDialog? = state.value
private fun authOpenValue(state: MutableState<Boolean>) = state.value
private fun setAuthOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun tagsOpenValue(state: MutableState<Boolean>) = state.value
private fun setTagsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun backArmedValue(state: MutableState<Boolean>) = state.value
private fun setBackArmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectedPostValue(state: MutableState<Post?>) = state.value
private fun profileUserValue(state: MutableState<String?>) = state.value
private fun setProfileUser(state: MutableState<String?>, value: String?) { state.value = value }
private fun pluginDetailValue(state: MutableState<ForumPlugin?>) = state.value
private fun selectedTabIndex(state: MutableIntState) = state.intValue
