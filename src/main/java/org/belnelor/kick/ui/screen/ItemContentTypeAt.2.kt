package org.belnelor.kick.ui.screen

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
