/*
 * Builds the app's root pages and its bottom navigation bar from a list of NavItem values and
 * shared Compose state. appRootPageContent picks the screen for one page from the key of
 * navItems[index]. Each screen's callbacks write into the shared holders: selected post, editing
 * post, login flags, tags sheet, profile user, current plugin and selectedIndex.
 * navigationBarItems reads that same selectedIndex to mark the selected item, so one write moves
 * both the page content and the bar. Each screen gets a snackbar callback from a remember helper
 * that launches on the given coroutine scope, so plain event handlers can call it.
 */
package org.belnelor.kick.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.Post
import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.ui.component.tapHaptic
import org.belnelor.kick.ui.screen.CreatePostScreen
import org.belnelor.kick.ui.screen.HomeScreen
import org.belnelor.kick.ui.screen.PluginsScreen
import org.belnelor.kick.ui.screen.ProfileScreen
import org.belnelor.kick.ui.screen.SettingsScreen

/**
 * Returns a callback that shows the message in a snackbar by launching on coroutineScope. The
 * lambda is remembered and built again only when coroutineScope changes, so the same instance is
 * handed to the screen on each recomposition.
 */
@Composable
private fun rememberCreatePostToast(
    coroutineScope: CoroutineScope, 
    snackbarHostState: SnackbarHostState
): (String) -> Unit = remember(coroutineScope) {
    { message: String ->
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
        // Makes the lambda end in Unit instead of the Job that launch returns, to match the
        // declared (String) -> Unit type.
        Unit
    }
}

/**
 * Same as rememberCreatePostToast, kept separate for the PLUGINS screen.
 */
@Composable
private fun rememberPluginsToast(
    coroutineScope: CoroutineScope, 
    snackbarHostState: SnackbarHostState
): (String) -> Unit = remember(coroutineScope) {
    { message: String ->
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
        Unit
    }
}

/**
 * Snackbar callback for the ME page, built the same way as the create-post one.
 */
@Composable
private fun rememberProfileToast(
    coroutineScope: CoroutineScope, 
    snackbarHostState: SnackbarHostState
): (String) -> Unit = remember(coroutineScope) {
    { message: String ->
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
        Unit
    }
}

/**
 * Snackbar callback for the settings page, built the same way as the create-post one.
 */
@Composable
private fun rememberSettingsToast(
    coroutineScope: CoroutineScope, 
    snackbarHostState: SnackbarHostState
): (String) -> Unit = remember(coroutineScope) {
    { message: String ->
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
        Unit
    }
}

/**
 * Snackbar callback for the HOME page, built the same way as the create-post one.
 */
@Composable
private fun rememberHomeToast(
    coroutineScope: CoroutineScope, 
    snackbarHostState: SnackbarHostState
): (String) -> Unit = remember(coroutineScope) {
    { message: String ->
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
        Unit
    }
}

// Content of one page; the page index selects the nav item whose screen is shown.
@Composable
internal fun appRootPageContent(
    navItems: List<NavItem>,
    forumRepository: ForumRepository,
    selectedIndex: MutableIntState,
    coroutineScope: CoroutineScope,
    selectedPost: MutableState<Post?>,
    editingPost: MutableState<Post?>,
    needLogin: MutableState<Boolean>,
    loginPrompt: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    tagsOpen: MutableState<Boolean>,
    profileUser: MutableState<String?>,
    currentPlugin: MutableState<ForumPlugin?>,
    index: Int,
) {
    // Any key other than HOME, CREATE, PLUGINS or ME falls through to SettingsScreen. An index
    // outside navItems throws before any screen is chosen. The literals 0, 3 and 4 written to
    // selectedIndex below are positions in navItems, so reordering that list changes which page
    // these callbacks open.
    when (navItems[index].key) {
        "HOME" -> {
            // Opening a post or a user profile only sets shared state, and selectedIndex is left
            // unchanged. Creating a post is handed to startCreate together with the login flags
            // and the snackbar state.
            HomeScreen(
                onPostClick = { post -> selectedPost.value = post },
                onCreatePost = {
                    startCreate(
                        forumRepository,
                        editingPost,
                        selectedIndex,
                        needLogin,
                        loginPrompt,
                        coroutineScope,
                        snackbarHostState,
                    )
                },
                onOpenTags = { tagsOpen.value = true },
                onLogin = { loginPrompt.value = true },
                onGoProfile = { selectedIndex.intValue = 3 },
                onOpenUser = { profileUser.value = it },
                onShowTip = rememberHomeToast(coroutineScope, snackbarHostState),
            )
        }
        "CREATE" -> if (forumRepository.isLoggedIn) {
            // Both finishing and leaving the editor clear editingPost before returning to index 0.
            // Because editingPost.value is passed in, the next visit to this page then opens an
            // empty editor rather than the last post.
            CreatePostScreen(
                onPostSuccess = {
                    editingPost.value = null
                    selectedIndex.intValue = 0
                },
                onBack = {
                    editingPost.value = null
                    selectedIndex.intValue = 0
                },
                onShowTip = rememberCreatePostToast(coroutineScope, snackbarHostState),
                isTab = true,
                editingPost = editingPost.value,
            )
        } else {
            // Setting needLogin as well as loginPrompt marks that the prompt came from a page that
            // requires login, not from a plain login button.
            NeedLogin(
                hint = "\u767b\u5f55\u4e4b\u540e\u5c31\u80fd\u53d1\u5e16\u3001\u8bc4\u8bba\u3001\u70b9\u8d5e\u3002",
                onLogin = {
                    needLogin.value = true
                    loginPrompt.value = true
                },
            )
        }
        "PLUGINS" -> PluginsScreen(
            onPluginClick = { currentPlugin.value = it },
            onShowTip = rememberPluginsToast(coroutineScope, snackbarHostState),
        )
        "ME" -> ProfileScreen(
            onLoginClick = { loginPrompt.value = true },
            onOpenSettings = { selectedIndex.intValue = 4 },
            onOpenTags = { tagsOpen.value = true },
            onPostClick = { selectedPost.value = it },
            onShowTip = rememberProfileToast(coroutineScope, snackbarHostState),
        )
        else -> SettingsScreen(
            repository = forumRepository,
            onBack = { selectedIndex.intValue = 0 },
            onLogout = { selectedIndex.intValue = 0 },
            onMessage = rememberSettingsToast(coroutineScope, snackbarHostState),
        )
    }
}

/**
 * Writes the page index into the shared state that both appRootPageContent callers and the bar
 * read.
 */
internal fun appRootSetIndex(i: Int, state: MutableIntState) {
    state.intValue = i
}

/**
 * Draws one NavigationBarItem per nav item. An item is selected when its position equals
 * selectedIndex. Clicks go through onNavItemSelected with the same shared state the pages use.
 */
@Composable
internal fun RowScope.navigationBarItems(
    navItems: List<NavItem>,
    forumRepository: ForumRepository,
    selectedIndex: MutableIntState,
    coroutineScope: CoroutineScope,
    editingPost: MutableState<Post?>,
    needLogin: MutableState<Boolean>,
    loginPrompt: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // Obtained once per composition, outside the loop, so every item shares one haptic callback
    // that runs before navigation.
    val haptic = tapHaptic()
    // Labels are cut to one line so long labels cannot make a bar item taller.
    navItems.forEachIndexed { index, item ->
        NavigationBarItem(
            selected = selectedIndex.intValue == index,
            onClick = {
                haptic()
                onNavItemSelected(
                    item = item,
                    index = index,
                    repository = forumRepository,
                    post = editingPost,
                    indexState = selectedIndex,
                    busy = needLogin,
                    visible = loginPrompt,
                    scope = coroutineScope,
                    snackbar = snackbarHostState,
                )
            },
            icon = {
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.label,
                )
            },
            label = { Text(item.label, maxLines = 1) },
        )
    }
}
