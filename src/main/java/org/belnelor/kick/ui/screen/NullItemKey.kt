/*
 * Returns null as the key for every item passed in.
 */
package org.belnelor.kick.ui.screen

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
