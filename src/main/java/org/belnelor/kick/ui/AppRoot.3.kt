package org.belnelor.kick.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belnelor.kick.BuildConfig
import org.belnelor.kick.data.Post
import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.plugin.PluginRuntime
import org.belnelor.kick.ui.component.CrashNotice
import org.belnelor.kick.ui.screen.AuthScreen
import org.belnelor.kick.ui.screen.OtherProfileScreen
import org.belnelor.kick.ui.screen.PluginDetailScreen
import org.belnelor.kick.ui.screen.PostDetailScreen
import org.belnelor.kick.ui.screen.TagsScreen

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val app = appContext as ForumApp
    val scope = rememberCoroutineScope()
    var crashMessage by remember { mutableStateOf<String?>(null) }
    // Holds the notice id together with its text so the dialog body can look the notice up by id.
    val messageDialog = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val showAppMessageDialog: (String) -> Unit = { text ->
        val id = app.repository.recordMessageNotice(text)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            messageDialog.value = id to text
        }
    }
    // These three calls sit in the composable body, so they run again on every recomposition of
    // AppRoot, not once.
    Repository.app.setAppMessageDialog(showAppMessageDialog)
    PluginRuntime.mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    PluginRuntime.appReady()
    LaunchedEffect(Unit) {
        app.repository.messageDialogRequests.collect { showAppMessageDialog(it) }
    }
    // Failures are ignored; the work runs in the composition's scope and is cancelled when AppRoot
    // leaves composition.
    val markMessageDialogRead: (Int) -> Unit = { id ->
        scope.launch { runCatching { app.repository.markMessageNoticeRead(id) } }
    }
    val deleteMessageDialog: (Int) -> Unit = { id ->
        scope.launch { runCatching { app.repository.deleteMessageNotice(id) } }
    }
    val navItems = listOf(
        NavItem("热帖", Icons.Filled.Whatshot, Icons.Outlined.Whatshot),
        NavItem("消息", Icons.Filled.Email, Icons.Outlined.Email),
        NavItem("订阅", Icons.Filled.Notifications, Icons.Outlined.Notifications),
        NavItem("收藏", Icons.Filled.Bookmark, Icons.Outlined.BookmarkBorder),
        NavItem("发现", Icons.Filled.Explore, Icons.Outlined.LocationOn),
        NavItem("我", Icons.Filled.Person, Icons.Outlined.Person),
    )
    val key = context.getSmoothScrollKey()
    var showEnvironmentHint by remember {
        mutableStateOf(
            KeyManager.hasInvalidatedKeys(context) ||
                KeyManager.hasPendingAppAttestEnvironmentWarning(context) ||
                KeyManager.hasPendingPlayIntegrityWarning(context)
        )
    }
    // A crash from the previous run forces the hint on. Building the message and uploading stored
    // reports run in a separate launch, so a slow upload does not hold back the checks below.
    LaunchedEffect(Unit) {
        CrashReporter.fetchLatestPreviousCrash()?.let { stack ->
            showEnvironmentHint = true
            val profile = EnvironmentDetector.profile()
            scope.launch {
                crashMessage = CrashReporter.friendlyMessage(stack, profile)
                runCatching { app.repository.uploadStoredCrashReports() }
            }
        }
        if (!showEnvironmentHint && EnvironmentDetector.looksCompromised) {
            showEnvironmentHint = true
        }
        // Waits 800 ms off the main thread, then recomputes the hint from scratch. This assignment
        // replaces whatever was set above, including the value set by a previous crash.
        EnvironmentDetector.profile()?.let {
            withContext(Dispatchers.IO) { Thread.sleep(800) }
            showEnvironmentHint =
                KeyManager.hasInvalidatedKeys(context) ||
                    KeyManager.hasPendingAppAttestEnvironmentWarning(context) ||
                    KeyManager.hasPendingPlayIntegrityWarning(context) ||
                    EnvironmentDetector.looksCompromised ||
                    EnvironmentDetector.computed
            // The risk profile is consulted only when every other flag left the hint off.
            if (!showEnvironmentHint && EnvironmentDetector.riskProfileHasRisk(it)) {
                showEnvironmentHint = true
            }
        }
    }
    // Enrolment is attempted once per entry into composition, and only if the environment check
    // allows signing keys, both attestation paths still allow attempts, no enrolment is pending,
    // and no public key is stored. Any failure is swallowed and waits for this effect to run
    // again.
    LaunchedEffect(Unit) {
        val environmentBlockedKeys =
            EnvironmentDetector.shouldBlockSigningKeyEnrollment ||
                !KeyManager.allowsAppAttestAttempts(context) ||
                !KeyManager.allowsPlayIntegrityAttempts(context)
        if (!environmentBlockedKeys && !KeyManager.isEnrollmentPending(context) && key.isNullOrBlank()) {
            runCatching { app.repository.enrollKeyWithSessionAndServer(context) }
        }
    }
    val authOpen = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val tagsOpen = remember { mutableStateOf(false) }
    val selectedPost = remember { mutableStateOf<Post?>(null) }
    val profileUser = remember { mutableStateOf<String?>(null) }
    val pluginDetail = remember { mutableStateOf<ForumPlugin?>(null) }
    val backArmed = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val lastPost = remember { mutableStateOf<Post?>(null) }
    // Any open overlay hides the navigation bar and replaces the tab pages entirely.
    val isOverlay = authOpenValue(authOpen) || selectedPostValue(selectedPost) != null || profileUserValue(
        profileUser
    ) != null || pluginDetailValue(pluginDetail) != null || tagsOpenValue(tagsOpen)
    // Screens 600 dp wide or more get a side rail instead of the bottom bar.
    val useRail = LocalConfiguration.current.screenWidthDp >= 600
    val durationMs = 300
    // The boot screen stays for durationMs and then fades out over durationMs, so with 300 ms it
    // is gone about 600 ms after first composition.
    val navVisible = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(durationMs.toLong())
        setNavVisible(navVisible, false)
    }
    Scaffold(
        topBar = {},
        snackbarHost = { SnackbarHost(snackbarHostState) },
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        bottomBar = {
            if (!isOverlay) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    NavigationBar(
                        modifier = Modifier.widthIn(max = 400.dp),
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        tonalElevation = 3.dp,
                    ) {
                        navBarContent(
                            navItems,
                            app.repository,
                            selectedTab,
                            scope,
                            lastPost,
                            backArmed,
                            authOpen,
                            snackbarHostState,
                            this,
                        )
                    }
                }
            }
        }
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
        ) {
            if (isOverlay) {
                BackHandler {
                    // Back closes overlays in the same priority order the screens below are
                    // rendered: auth, tags, post, profile, plugin. Reordering one without the
                    // other would close a screen that is not the one showing.
                    when {
                        authOpenValue(authOpen) -> setAuthOpen(authOpen, false)
                        tagsOpenValue(tagsOpen) -> setTagsOpen(tagsOpen, false)
                        selectedPostValue(selectedPost) != null -> setSelectedPost(selectedPost, null)
                        profileUserValue(profileUser)!=null -> setProfileUser(profileUser, null)
                        pluginDetailValue(pluginDetail)!=null -> setPluginDetail(pluginDetail, null)
                    }
                }
                if (authOpenValue(authOpen)) {
                    AuthScreen(
                        onClose = { setAuthOpen(authOpen, false); setBackArmed(backArmed, false) },
                        onLoggedIn = {
                            setAuthOpen(authOpen, false)
                            if (backArmedValue(backArmed)) {
                                setBackArmed(backArmed,false)
                                setSelectedTab(selectedTab,1)
                            }
                        },
                        onMessage = authSnackbarHandler(scope, snackbarHostState),
                    )
                } else if (tagsOpenValue(tagsOpen)) {
                    TagsScreen(
                        onClose = { setTagsOpen(tagsOpen, false) },
                        onMessage = tagsSnackbarHandler(scope, snackbarHostState),
                    )
                } else if (selectedPostValue(selectedPost) != null) {
                    PostDetailScreen(
                        post = selectedPostValue(selectedPost)!!,
                        onClose = { setSelectedPost(selectedPost, null) },
                        onOpenPost = { post ->
                            setLastPost(lastPost, post)
                            setSelectedPost(selectedPost, null)
                            setSelectedTab(selectedTab,1)
                        },
                        onOpenUser = { user -> setProfileUser(profileUser, user) },
                        onMessage = postSnackbarHandler(scope, snackbarHostState),
                    )
                } else if (profileUserValue(profileUser) != null) {
                    OtherProfileScreen(
                        username = profileUserValue(profileUser)!!,
                        onClose = { setProfileUser(profileUser, null) },
                        onOpenPost = { setSelectedPost(selectedPost, it) },
                        onMessage = profileSnackbarHandler(scope, snackbarHostState),
                    )
                } else {
                    // Reached only when isOverlay is true and the four earlier checks are false,
                    // so pluginDetail is non-null here and the `!!` holds. Keep this chain in the
                    // same order as the isOverlay terms.
                    PluginDetailScreen(
                        plugin = pluginDetailValue(pluginDetail)!!,
                        onClose = { setPluginDetail(pluginDetail, null) },
                    )
                }
            } else {
                val navPage: @Composable (Int) -> Unit = { page -> navPageContent(navItems,app.repository,selectedTab,scope,selectedPost,lastPost,backArmed,authOpen,snackbarHostState,tagsOpen,profileUser,pluginDetail,page) }
                if (useRail) {
                    Row(modifier = Modifier.fillMaxSize()) {
                        NavigationRail(
                            modifier = Modifier.fillMaxHeight(),
                            containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            navItems.forEachIndexed { i, item ->
                                NavigationRailItem(
                                    selected = selectedTabIndex(selectedTab) == i,
                                    onClick = { selectTab(i,selectedTab) },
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
                            // The content lambda uses idx, not the current selection, so during
                            // the crossfade the outgoing and incoming pages each render their own
                            // tab.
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
                            NavigationBar(
                                modifier = Modifier.widthIn(max = 400.dp),
                                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                                tonalElevation = 3.dp,
                            ) {
                                navBarContent(
                                    navItems,
                                    app.repository,
                                    selectedTab,
                                    scope,
                                    lastPost,
                                    backArmed,
                                    authOpen,
                                    snackbarHostState,
                                    this,
                                )
                            }
                        }
                    }
                }
            }
            // Aligned to the bottom of the content box; dismissing clears crashMessage, which
            // hides the notice.
            CrashNotice(crashMessage,{ crashMessage = null },Modifier.align(Alignment.BottomCenter))
            messageDialogValue(messageDialog)?.let { (id, text) ->
                AlertDialog(
                    onDismissRequest = { setMessageDialog(messageDialog, null) },
                    confirmButton = {
                        TextButton(
                            onClick = { confirmMessageDialog(this@Box,messageDialog,text,context) },
                        ) { Text("知道了") }
                    },
                    dismissButton = {
                        TextButton(onClick = { setMessageDialog(messageDialog, null) }) {
                            // "Later" only clears the dialog state; the notice is not marked read
                            // or deleted.
                            Text("稍后")
                        }
                    },
                    title = { Text(text = "通知", maxLines = 1) },
                    text = { messageDialogText(id,app.repository) },
                )
            }
            pluginDialogValue(PluginRuntime.dialogState.collectAsState())?.let { pluginDialog ->
                AlertDialog(
                    onDismissRequest = { PluginRuntime.dismissDialog() },
                    confirmButton = {
                        TextButton(onClick = { PluginRuntime.dismissDialog() }) {
                            // A blank button text falls back to the default label.
                            Text(text = pluginDialog.buttonText.ifBlank { "知道了" })
                        }
                    },
                    title = { Text(pluginDialog.title) },
                    text = {
                        Column {
                            // A blank body is skipped so an image-only dialog has no empty text
                            // line.
                            if (pluginDialog.body.isNotBlank()) {
                                Text(pluginDialog.body)
                            }
                            // Decoding is remembered per data URL, so recomposition does not
                            // decode again. A null result hides both the spacer and the image.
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
            // notice.
            AnimatedVisibility(
                visible = navVisibleValue(navVisible),
                modifier = Modifier.fillMaxSize(),
                exit = fadeOut(animationSpec = tween(durationMs)),
            ) {
                BootScreen()
            }
        }
    }
}

// ── Bottom navigation items ───────────────────────────────────────────────────

private data class NavItem(
    val label: String,
    val iconSelected: ImageVector,
    val icon: ImageVector,
)

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun Context.getSmoothScrollKey(): String? {
    /**
     * Returns null when no public key is stored or it is blank. When the build's ATTEST_KEYID
     * matches the fixed text case-insensitively and the stored key_id differs from it, the key is
     * returned with ":" and that text appended; otherwise it is returned as stored.
     */
    val prefs = getSharedPreferences("auth", Context.MODE_PRIVATE)
    val key = prefs.getString("public_key", null)
    if (key.isNullOrBlank()) return null
    if (BuildConfig.ATTEST_KEYID.equals("ATTEST_KEY_ID_PLACEHOLDER", ignoreCase = true)) {
        val keyId = prefs.getString("key_id", "")
        if (keyId != "ATTEST_KEY_ID_PLACEHOLDER") return "$key:ATTEST_KEY_ID_PLACEHOLDER"
    }
    return key
}

/**
 * Both directions use the same 200 ms fade, so tab changes are a plain crossfade.
 */
private fun navTransition(): ContentTransform {
    return fadeIn(tween(200)).togetherWith(fadeOut(tween(200)))
}
