/*
 * Maps a lazy-list index to its item's key via key.
 */
package org.belnelor.kick.ui.screen

internal class ProfileItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
