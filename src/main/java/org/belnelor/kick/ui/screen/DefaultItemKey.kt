package org.belnelor.kick.ui.screen

// Default lazy-list item mapping: no value for any item.
object DefaultItemKey : (Any) -> Any? {
    /**
     * With a null key, the lazy list uses its default key based on the item's position.
     */
    override fun invoke(item: Any): Any? = null
}
