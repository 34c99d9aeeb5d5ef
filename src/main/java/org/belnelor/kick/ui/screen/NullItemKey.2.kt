package org.belnelor.kick.ui.screen

/**
 * Returns null for every item, whatever its value.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
