/*
 * Returns null as the content type for every item passed in.
 */
package org.belnelor.kick.ui.screen

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
