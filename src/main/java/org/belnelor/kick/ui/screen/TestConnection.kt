package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import org.belnelor.kick.data.ForumRepository

// 主动刷新一次（含站点设置），把结果（含错误信息）丢回 Toast，然后结束测试状态
suspend fun testConnection(repo: ForumRepository, onToast: (String) -> Unit, testing: MutableState<Boolean>) {
    repo.refreshContent()
    // A null lastError after the refresh counts as success.
    val lastError = repo.lastError
    onToast(
        if (lastError == null) "连上了，共 ${repo.posts.size} 篇帖子"
        else "连不上：$lastError",
    )
    // Cleared last, after the toast is sent.
    testing.value = false
}
