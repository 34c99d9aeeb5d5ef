/*
 * Holds a tag's display data and creator identity, built from a JSON object by from, and decides
 * through canManage whether a caller may edit it.
 */
package org.belnelor.kick.data

import org.json.JSONObject

data class Tag(
    val id: String,
    val name: String,
    val color: String = "#6750A4",
    val icon: String = "label",
    val creatorUUID: String = "",
    val creatorUid: String = "",
    val createdAt: Long = 0L,
) {
    /** Admins may manage any tag; otherwise only the known creator may. */
    fun canManage(meUuid: String?, amAdmin: Boolean): Boolean =
        amAdmin || (creatorUUID.isNotBlank() && creatorUUID == meUuid)

    companion object {
        // Absent keys fall back to the constructor's own defaults, and an absent id or name
        // becomes an empty string through optString.
        fun from(o: JSONObject): Tag = Tag(
            id = o.optString("id"),
            name = o.optString("name"),
            color = o.optString("color", "#6750A4"),
            icon = o.optString("icon", "label"),
            creatorUUID = o.optString("creatorUUID", ""),
            creatorUid = o.optString("creatorUid", ""),
            createdAt = o.optLong("createdAt", 0L),
        )
    }
}
