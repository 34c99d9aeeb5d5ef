/*
 * Gives every tag item a null content type, while still checking the index.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Tag

class ItemsIndexedContentType(private val items: List<Tag>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
