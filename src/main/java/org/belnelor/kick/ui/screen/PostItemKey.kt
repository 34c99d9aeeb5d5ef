/*
 * Turns a per-item key function into a lookup by index over items.
 */
package org.belnelor.kick.ui.screen

internal class PostItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
