/*
 * A single shared function object that gives null as the content type for every item.
 */
package org.belnelor.kick.ui.screen

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
