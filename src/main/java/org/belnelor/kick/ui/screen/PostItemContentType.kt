/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package org.belnelor.kick.ui.screen

internal class PostItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
