/*
 * Models a forum post and builds it from a server JSON object. The companion's from reads every
 * field with org.json's opt getters, so a missing or mistyped key falls back to an empty string,
 * empty list, zero or false instead of throwing. likedBy then answers per-user like state from the
 * parsed likers list.
 */
package org.belnelor.kick.data

import org.json.JSONObject

/**
 * Immutable post record; every field except id has a default, so a post can be built with only an
 * id.
 */
data class Post(
    val id: String,
    val uuid: String = "",
    val authorUUID: String = "",
    val authorUid: String = "",   // 来自服务器字段 authorUid
    val authorName: String = "",  // 来自服务器字段 authorName
    val authorAvatar: String = "",
    val title: String = "",       // 来自服务器字段 title
    val content: String = "",     // 来自服务器字段 content
    val tags: List<String> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val likes: Int = 0,
    val likers: List<String> = emptyList(), // UUID列表，用于判断用户是否已点赞
    val views: Int = 0,
    val commentsCount: Int = 0,
    val pinned: Boolean = false,
    val announce: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    /** 指定 UUID 的用户是否已点赞。 */
    fun likedBy(uuid: String?): Boolean = uuid != null && likers.contains(uuid)

    companion object {
        // Parses one post object and never throws on an absent key. Example:
        // {"id":"7","likes":"3"} gives likes 3, because optInt coerces numeric strings, and an
        // empty title.
        fun from(o: JSONObject): Post {
            // optString returns an empty string when id is absent, so a parsed Post may carry an
            // empty id.
            val id = o.optString("id")
            val uuid = o.optString("uuid")
            val authorUUID = o.optString("authorUUID")
            val authorUid = o.optString("authorUid")
            val authorName = o.optString("authorName")
            val authorAvatar = o.optString("authorAvatar")
            val title = o.optString("title")
            val content = o.optString("content")
            // optJSONArray yields null when the key is absent or not an array, so toStringList is
            // called on a nullable receiver.
            val tags = o.optJSONArray("tags").toStringList()
            val attachments = o.optJSONArray("attachments").toAttachmentList()
            val likes = o.optInt("likes", 0)
            // likedBy checks this list, not the likes count, and the two are not reconciled here.
            val likers = o.optJSONArray("likers").toStringList()
            val views = o.optInt("views", 0)
            val commentsCount = o.optInt("commentsCount", 0)
            val pinned = o.optBoolean("pinned", false)
            val announce = o.optBoolean("announce", false)
            // createdAt and updatedAt become 0L when missing or non-numeric.
            val createdAt = o.optLong("createdAt", 0L)
            val updatedAt = o.optLong("updatedAt", 0L)
            return Post(
                id = id,
                uuid = uuid,
                authorUUID = authorUUID,
                authorUid = authorUid,
                authorName = authorName,
                authorAvatar = authorAvatar,
                title = title,
                content = content,
                tags = tags,
                attachments = attachments,
                likes = likes,
                likers = likers,
                views = views,
                commentsCount = commentsCount,
                pinned = pinned,
                announce = announce,
                createdAt = createdAt,
                updatedAt = updatedAt
            )
        }
    }
}
