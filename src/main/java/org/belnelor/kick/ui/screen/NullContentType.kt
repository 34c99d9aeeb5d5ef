package org.belnelor.kick.ui.screen

/**
 * Returns null for every item, so all share one type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
