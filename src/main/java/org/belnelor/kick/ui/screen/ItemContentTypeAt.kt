package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Attachment

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Attachment) -> Any?,
    private val items: List<Attachment>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
