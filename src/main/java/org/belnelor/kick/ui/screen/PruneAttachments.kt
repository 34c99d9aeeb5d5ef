/*
 * Forwards to the core cache pruner so screens can trigger attachment cleanup with only a Context.
 */
package org.belnelor.kick.ui.screen

import android.content.Context
import org.belnelor.kick.core.pruneAttachCache

// 清理附件缓存
internal fun pruneAttachments(context: Context) {
    pruneAttachCache(context)
}
