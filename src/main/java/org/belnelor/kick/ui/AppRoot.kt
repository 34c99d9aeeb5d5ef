package org.belnelor.kick.ui

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.belnelor.kick.core.CrashGuard
import org.belnelor.kick.core.LocalSettingsStore
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post
import org.belnelor.kick.data.localRepo
import org.belnelor.kick.plugin.PluginRuntime

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val store = LocalSettingsStore.current
    val repository = remember(store) { ForumRepository(context, store) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Only the tab survives configuration change and process recreation; the opened post, board
    // and dialogs reset.
    val selectedTab = rememberSaveable { mutableIntStateOf(TAB_HOME) }
    val openedPost = remember { mutableStateOf<Post?>(null) }
    val openedBoard = remember { mutableStateOf<Board?>(null) }
    val authCallback = remember { mutableStateOf<(() -> Unit)?>(null) }
    val authOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val pendingCompose = remember { mutableStateOf(false) }
    val editingPost = remember { mutableStateOf<Post?>(null) }
    val lastCrash = remember { mutableStateOf(CrashGuard.lastCrash(context)) }
    // Clears the stored crash as well as the state, so it is not shown again next launch.
    val onCrashDismiss = remember(context) {
        {
            CrashGuard.clear(context)
            lastCrash.value = null
        }
    }
    val updateInfo = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Kept saveable so it is not reset to 0 on recreation.
    val promptedVersion = rememberSaveable { mutableIntStateOf(0) }

    // Splash is held at most 8 seconds, then it clears regardless. It also clears
    // as soon as bootstrap returns.
    val showSplash = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(8000)
        showSplash.value = false
    }
    LaunchedEffect(Unit) {
        repository.bootstrap()
        // Both splash effects only ever set false, so whichever finishes first hides it for good.
        showSplash.value = false
        checkUpdate(repository, promptedVersion, updateInfo)
        var tick = 1
        // Every 15 s: poll the site settings, re-fetch content when the poll returns
        // true or on every 3rd tick, and check for an app update.
        while (true) {
            delay(15_000)
            val changed = repository.pollSiteSettings()
            // tick starts at 1, so the first forced refresh comes on the third poll, about 45 s
            // after bootstrap, then every 45 s (ticks 3, 6, 9…) unless a poll reports a change
            // sooner.
            if (changed || tick % 3 == 0) repository.refreshContent()
            checkUpdate(repository, promptedVersion, updateInfo)
            tick++
        }
    }

    // Load the plugins; re-run when the plugin list or a plugin's update time changes.
    val pluginsKey = repository.plugins.joinToString(",") { "${it.id}@${it.updatedAt}" }
    LaunchedEffect(pluginsKey) {
        // Set before autoload runs; this is null when the context is not an Activity.
        PluginRuntime.currentActivity = context as? Activity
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

    // Descendants read this same repository through localRepo.
    CompositionLocalProvider(localRepo provides repository) {
        AppRootScreen(
            openedPost = openedPost,
            openedBoard = openedBoard,
            authCallback = authCallback,
            authOpen = authOpen,
            settingsOpen = settingsOpen,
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

private const val TAB_HOME = 0
private const val TAB_CREATE = 1
private const val TAB_PLUGINS = 2
private const val TAB_ME = 3
private const val TAB_SETTINGS = 4

// Window width from which a navigation rail is used.
private val RAIL_BREAKPOINT = 600.dp
