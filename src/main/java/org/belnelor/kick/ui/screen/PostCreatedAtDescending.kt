/*
 * Comparing b against a reverses createdAt's natural order, so later posts sort first and equal
 * times compare as zero.
 */
package org.belnelor.kick.ui.screen

import org.belnelor.kick.data.Post

// 按发帖时间从新到旧排序
internal class PostCreatedAtDescending : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = b.createdAt.compareTo(a.createdAt)
}
