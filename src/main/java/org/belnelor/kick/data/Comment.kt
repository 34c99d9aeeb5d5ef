/*
 * Holds one comment on a post and builds it from a JSON object, reading each scalar field by key
 * with empty-string or zero fallbacks. The likers and attachments arrays are turned into lists by
 * conversion helpers.
 */
package org.belnelor.kick.data

import org.json.JSONObject

data class Comment(
    val id: String,
    val postId: String = "",
    val uuid: String = "",
    val authorUUID: String = "",
    val authorUid: String = "",
    val authorName: String = "",
    val authorAvatar: String = "",
    val content: String = "",
    val likes: Int = 0,
    val likers: List<String> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val createdAt: Long = 0L
) {
    companion object {
        /**
         * The likes value is read as stored and is not counted from likers, so the two can differ.
         */
        fun from(o: JSONObject) = Comment(
            id = o.optString("id"),
            postId = o.optString("postId"),
            uuid = o.optString("uuid"),
            authorUUID = o.optString("authorUUID"),
            authorUid = o.optString("authorUid"),
            authorName = o.optString("authorName"),
            authorAvatar = o.optString("authorAvatar"),
            content = o.optString("content"),
            likes = o.optInt("likes", 0),
            likers = o.optJSONArray("likers").toStringList(),
            attachments = o.optJSONArray("attachments").toAttachmentList(),
            createdAt = o.optLong("createdAt", 0L)
        )
    }
}
