/*
 * Adapts a key function taking index and tag into a callback that takes only the index.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Tag

/** 按下标取出元素，交给 key 函数算出列表项的 key。 */
class ItemsIndexedKey(private val key: (Int, Tag) -> Any, private val items: List<Tag>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}
