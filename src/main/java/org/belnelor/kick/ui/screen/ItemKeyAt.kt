package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Attachment

// Maps a lazy-list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Attachment) -> Any?,
    private val items: List<Attachment>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
