/*
 * Converts org.json arrays into lists of forum models by calling each model's from factory once
 * per element. Any element whose conversion throws is dropped, so one malformed entry never fails
 * the whole list.
 */
package org.belnelor.kick.data

import org.json.JSONArray

fun JSONArray.toPostList(): List<Post> {
    val list = ArrayList<Post>()
    for (i in 0 until length()) {
        // A non-object element or a throwing Post.from is skipped silently, so the result can be
        // shorter than length().
        runCatching { list.add(Post.from(getJSONObject(i))) }
    }
    return list
}

fun JSONArray.toCommentList(): List<Comment> {
    val list = ArrayList<Comment>()
    for (i in 0 until length()) {
        runCatching { list.add(Comment.from(getJSONObject(i))) }
    }
    return list
}

fun JSONArray.toTagList(): List<Tag> {
    val list = ArrayList<Tag>()
    for (i in 0 until length()) {
        runCatching { list.add(Tag.from(getJSONObject(i))) }
    }
    return list
}

fun JSONArray.toUserList(): List<User> {
    val list = ArrayList<User>()
    for (i in 0 until length()) {
        runCatching { list.add(User.from(getJSONObject(i))) }
    }
    return list
}

/** Maximum length of a tag name. */
const val TAG_NAME_MAX = 20

/************************ JSON helpers ************************/
internal fun JSONArray?.toStringList(): List<String> {
    // A null array yields an empty list rather than throwing.
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val s = optString(i, "")
        // Blank entries become null and are dropped by mapNotNull; for example ["a", "", " "]
        // yields ["a"].
        s.takeIf { it.isNotBlank() }
    }
}

internal fun JSONArray?.toAttachmentList(): List<Attachment> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        runCatching { Attachment.from(getJSONObject(i)) }.getOrNull()
    }
}
