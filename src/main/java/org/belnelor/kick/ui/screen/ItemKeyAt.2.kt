package org.belnelor.kick.ui.screen

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
