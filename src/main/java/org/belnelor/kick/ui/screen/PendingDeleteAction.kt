/*
 * Marks a tag as awaiting delete confirmation by storing it in shared state, without deleting
 * anything.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.belnelor.kick.data.Tag

/** 删除：先进二次确认。 */
class PendingDeleteAction(private val tag: Tag, private val pendingDeleteDelegate: MutableState<Tag?>) : Function0<Unit> {
    override fun invoke() {
        var pendingDelete by pendingDeleteDelegate
        // A non-null value signals a pending confirmation, and a later call replaces any earlier
        // tag.
        pendingDelete = tag
    }
}
