/*
 * Tells a user who cannot manage a tag who may change it.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Tag

/** 不是自己的标签：提示谁能改。 */
class NotOwnerToast(private val onToast: (String) -> Unit, private val tag: Tag) : Function0<Unit> {
    override fun invoke() {
        val creator = tag.creatorUid
        // With a blank creator uid, the message names only administrators.
        onToast(if (creator.isBlank()) "这个标签没有记录创建者，只有管理员能改" else "这是 $creator 建的标签，只有本人或管理员能改")
    }
}
