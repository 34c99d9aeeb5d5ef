/*
 * Models a user's profile, role and ban state parsed from JSON by from; isAdmin and
 * effectivelyBanned turn the stored role and ban fields into access decisions.
 */
package org.belnelor.kick.data

import org.json.JSONObject

data class User(
    val uuid: String,
    val uid: String,
    val name: String,
    val email: String = "",
    val gender: String = "",
    val bio: String = "",
    val avatar: String = "",
    val role: String = "user",
    val banned: Boolean = false,
    val banReason: String = "",
    val banUntil: Long = 0L,
    val createdAt: Long = 0L,
) {
    /**
     * Exact, case-sensitive match, so any other role value, including the default "user", is not
     * admin.
     */
    val isAdmin: Boolean get() = role == "admin"

    /** True if the user is currently banned (respecting temp-ban expiry). */
    val effectivelyBanned: Boolean
        get() = banned && (banUntil <= 0L || System.currentTimeMillis() < banUntil)

    companion object {
        // Absent string keys become empty strings; with banned true and banUntil absent (0),
        // effectivelyBanned treats the ban as permanent.
        fun from(o: JSONObject): User = User(
            uuid = o.optString("uuid"),
            uid = o.optString("uid"),
            name = o.optString("name"),
            email = o.optString("email"),
            gender = o.optString("gender"),
            bio = o.optString("bio"),
            avatar = o.optString("avatar"),
            role = o.optString("role", "user"),
            banned = o.optBoolean("banned", false),
            banReason = o.optString("banReason"),
            banUntil = o.optLong("banUntil", 0L),
            createdAt = o.optLong("createdAt", 0L),
        )
    }
}
