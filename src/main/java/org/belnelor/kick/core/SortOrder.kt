/*
 * Post sort choices, each with a stored id, a display label and help text.
 */
package org.belnelor.kick.core

enum class SortOrder(val id: String, val label: String, val help: String) {
    NEW("new", "最新", "按发布时间倒序，置顶帖始终在最前"),
    HOT("hot", "最热", "按点赞数排"),
    DISCUSSED("discussed", "热议", "按评论数排"),
    ;

    companion object {
        /**
         * A null or unknown id, such as "top", maps to NEW.
         */
        fun from(id: String?): SortOrder = entries.firstOrNull { it.id == id } ?: NEW
    }
}
