/*
 * Maps a lazy-list index to the content type of that item.
 */
package org.belnelor.kick.ui.screen

internal class ProfileItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
