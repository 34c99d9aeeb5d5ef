/*
 * Starts each content refresh as a concurrent child coroutine of the caller's scope, including the
 * site loader only when loadSettings is true.
 */
package org.belnelor.kick.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches the content refresh jobs in parallel; settings only when requested. */
internal suspend fun CoroutineScope.refreshContentBlock(
    loadSettings: Boolean,
    repo: ForumRepository,
): Job {
    if (loadSettings) launch { RefreshSiteLoader(repo).run() }
    launch { RefreshTagsLoader(repo).run() }
    launch { RefreshPostsLoader(repo).run() }
    launch { RefreshUsersCountLoader(repo).run() }
    launch { RefreshPluginsLoader(repo).run() }
    // Only the comments job is returned, so joining it does not wait for the other loaders.
    return launch { repo.refreshMyComments() }
}
