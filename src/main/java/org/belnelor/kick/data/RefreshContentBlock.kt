package org.belnelor.kick.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches the content refresh jobs in parallel; settings only when requested. */
internal suspend fun CoroutineScope.refreshContentBlock(
    loadSettingsStep: Boolean,
    repo: ForumRepository,
): Job {
    if (loadSettingsStep) launch { refreshContentStep1(repo) }
    launch { refreshContentStep2(repo) }
    launch { refreshContentStep3(repo) }
    launch { refreshContentStep4(repo) }
    launch { refreshContentStep5(repo) }
    // Only the comments job is returned; joining it does not wait for the other steps, which still
    // run in this scope.
    return launch { repo.refreshMyComments() }
}
