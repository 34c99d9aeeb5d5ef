/*
 * Wraps a JSON-over-HTTP server API behind suspend functions that return parsed model objects.
 * Every call goes through raw, which retries connection failures, then rawOnce, which sends one
 * request on the IO dispatcher and turns any non-2xx status into an ApiException carrying a
 * readable message. The base address is re-read from baseProvider on every request. The one piece
 * of shared state is token: login and register set it, logout clears it, and every request made
 * afterwards sends it as a bearer header.
 */
package org.belnelor.kick.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.belnelor.kick.plugin.ForumPlugin
import org.belnelor.kick.plugin.toPluginList

/**
 * HTTP 客户端。
 *
 * 登录 / 注册后把服务端返回的 token 存在内存里；每个请求再用
 * `Authorization: Bearer <token>` 带上。失败时（非 2xx）抛 [ApiException]。
 */
class SkyArgApi(private val baseProvider: () -> String) {

    /**
     * Volatile because it is written from whatever coroutine calls login, register or logout, and
     * read on IO threads inside rawOnce. A null or blank token means no Authorization header is
     * sent.
     */
    @Volatile var token: String? = null

    private fun fullUrl(path: String): String {
        val base = baseProvider().trimEnd('/')
        return if (path.startsWith("http")) path else "$base$path"
    }

    /** 把资源的相对路径（/api/file?id=..）拼成绝对地址。 */
    fun absoluteUrl(path: String): String = fullUrl(path)

    /** 发请求返回原始文本；网络层失败（code 0）最多试 3 次（POST 只发一次），非 2xx 抛 [ApiException]（带服务端 error 字段）。 */
    suspend fun raw(method: String, path: String, body: JSONObject? = null): String {
        var last: ApiException? = null
        for (attempt in 0 until 3) {
            try {
                return rawOnce(method, path, body)
            } catch (e: ApiException) {
                // Only code 0 (connection-level failure) is retried. An HTTP error status is
                // rethrown at once, so a 4xx or 5xx response is never resent. A POST is never
                // resent either: the server may have stored it before the failure. Waits are
                // 600 ms, then 1200 ms, with no wait after the third try.
                if (e.code != 0 || method == "POST") throw e
                last = e
                if (attempt < 2) delay((attempt + 1) * 600L)
            }
        }
        // Reaching this line means all three attempts failed at connection level, so last already
        // holds the third failure's message.
        throw last ?: ApiException(0, "网络连接失败")
    }

    private suspend fun rawOnce(method: String, path: String, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            // The connection is 15 s to connect and 25 s to read, and caching is off, so a
            // repeated GET always reaches the server.
            val conn = (URL(fullUrl(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 25_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                // The token is read once here, when the request is built, so a token change during
                // the request does not affect it.
                token?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("Authorization", "Bearer $it")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode is what actually sends the request. For non-2xx codes the
                // body comes from errorStream, which can be null; in that case the text becomes ""
                // and extractError falls back to the per-status messages.
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (code in 200..299) text else throw ApiException(code, extractError(text, code))
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                // 网络层失败 —— 统一成 code 0，供上层重试
                throw ApiException(0, e.message ?: "网络连接失败")
            } finally {
                // Runs after the body has been fully read, and on every failure path; any error
                // from disconnect itself is ignored.
                runCatching { conn.disconnect() }
            }
        }

    /** 把服务端错误转成一句人话。 */
    private fun extractError(text: String, code: Int): String {
        // A body that is not JSON, such as an HTML error page, makes the parse throw, and
        // runCatching swallows that. Because runCatching is inline, the return inside it exits
        // extractError directly. For example, a 502 with an HTML body yields "服务器出错了（502）".
        runCatching {
            val msg = JSONObject(text).optString("error")
            if (msg.isNotBlank()) return msg
        }
        return when {
            code == 401 -> "未登录或登录已过期"
            code == 403 -> "没有权限"
            code == 404 -> "接口不存在"
            code in 500..599 -> "服务器出错了（$code）"
            else -> "请求失败（$code）"
        }
    }

    /**
     * An empty body, as from a 204 response, parses as an empty object. A non-empty body that is
     * not JSON still throws from the JSON parser, not as an ApiException.
     */
    suspend fun obj(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(raw(method, path, body).ifBlank { "{}" })

    suspend fun arr(method: String, path: String, body: JSONObject? = null): JSONArray =
        JSONArray(raw(method, path, body).ifBlank { "[]" })

    /**
     * Discards the response body. It either returns true or throws, so callers only learn about
     * failure through the exception.
     */
    suspend fun ok(method: String, path: String, body: JSONObject? = null): Boolean {
        raw(method, path, body); return true
    }

    // ── auth ──
    suspend fun login(key: String, password: String): User {
        // The key is sent as "uid". If the reply has no token, the previous token is kept. A reply
        // without a user object throws.
        val r = obj("POST", "/api/auth/login", JSONObject().put("uid", key).put("password", password))
        r.optString("token").takeIf { it.isNotBlank() }?.let { token = it }
        return User.from(r.getJSONObject("user"))
    }

    suspend fun register(uid: String, name: String, password: String, email: String = "",
                         gender: String = "", avatar: String = "", bio: String = ""): User {
        val r = obj("POST", "/api/auth/register", JSONObject()
            .put("uid", uid).put("name", name).put("password", password)
            .put("email", email).put("gender", gender).put("avatar", avatar).put("bio", bio))
        r.optString("token").takeIf { it.isNotBlank() }?.let { token = it }
        return User.from(r.getJSONObject("user"))
    }

    /**
     * The logout request is sent before the token is cleared, so it still carries the bearer
     * header. Any failure is ignored, and the local token is cleared regardless.
     */
    suspend fun logout() {
        runCatching { ok("POST", "/api/auth/logout") }
        token = null
    }

    /**
     * Returns null both when the server reports user as null and when the user object fails to
     * parse. An HTTP error such as 401 still throws from obj.
     */
    suspend fun me(): User? {
        val r = obj("GET", "/api/auth/me")
        if (r.isNull("user")) return null
        return runCatching { User.from(r.getJSONObject("user")) }.getOrNull()
    }

    suspend fun bootstrap(): SiteSettings {
        // This is a POST, so raw never retries it. A missing or unparseable settings object falls
        // back to default SiteSettings.
        val r = obj("POST", "/api/auth/bootstrap", JSONObject())
        return runCatching { SiteSettings.from(r.getJSONObject("settings")) }.getOrDefault(SiteSettings())
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        obj("POST", "/api/auth/change-password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword))
    }

    suspend fun deleteMe(password: String) {
        ok("DELETE", "/api/auth/me", JSONObject().put("password", password))
    }

    suspend fun deletePlugin(id: String) {
        ok("DELETE", "/api/plugins/$id")
    }

    // ── posts ──
    suspend fun listPosts(author: String? = null): List<Post> =
        arr("GET", if (!author.isNullOrBlank()) "/api/posts?authorUUID=$author" else "/api/posts").toPostList()

    suspend fun createPost(p: Post): Post = Post.from(obj("POST", "/api/posts", p.toJson()))
    suspend fun patchPost(id: String, patch: JSONObject): Post = Post.from(obj("PATCH", "/api/posts/$id", patch))
    suspend fun deletePost(id: String) { ok("DELETE", "/api/posts/$id") }

    // ── comments ──
    suspend fun listComments(postId: String): List<Comment> =
        arr("GET", "/api/comments?postId=$postId").toCommentList()

    suspend fun listCommentsByAuthor(authorUUID: String): List<Comment> =
        arr("GET", "/api/comments?authorUUID=$authorUUID").toCommentList()

    suspend fun createComment(c: Comment): Comment = Comment.from(obj("POST", "/api/comments", c.toJson()))
    suspend fun deleteComment(id: String) { ok("DELETE", "/api/comments/$id") }

    // ── tags ──
    suspend fun listTags(): List<Tag> = arr("GET", "/api/tags").toTagList()
    suspend fun createTag(t: Tag): Tag = Tag.from(obj("POST", "/api/tags", t.toJson()))
    suspend fun patchTag(id: String, patch: JSONObject): Tag = Tag.from(obj("PATCH", "/api/tags/$id", patch))
    suspend fun deleteTag(id: String) { ok("DELETE", "/api/tags/$id") }

    // ── users ──
    suspend fun listUsers(): List<User> = arr("GET", "/api/users").toUserList()
    /**
     * Looks the user up through the list endpoint filtered by uuid. An empty result gives null
     * rather than an error.
     */
    suspend fun getUser(uuid: String): User? = arr("GET", "/api/users?uuid=$uuid").toUserList().firstOrNull()
    suspend fun patchUser(uuid: String, patch: JSONObject): User = User.from(obj("PATCH", "/api/users/$uuid", patch))
    suspend fun deleteUser(uuid: String) { ok("DELETE", "/api/users/$uuid") }

    // ── settings ──
    suspend fun getSettings(): SiteSettings = SiteSettings.from(obj("GET", "/api/settings"))
    suspend fun patchSettings(patch: JSONObject): SiteSettings = SiteSettings.from(obj("PATCH", "/api/settings", patch))

    // ── plugins ──
    suspend fun listPlugins(scope: String? = null, onlyEnabled: Boolean = false): List<ForumPlugin> {
        // Builds the query one parameter at a time, picking "?" or "&" by whether anything came
        // before. Example: scope "post" with onlyEnabled true gives
        // "/api/plugins?scope=post&enabled=1". Neither option gives "/api/plugins".
        var q = ""
        if (!scope.isNullOrBlank()) q += if (q.isEmpty()) "?scope=$scope" else "&scope=$scope"
        if (onlyEnabled) q += if (q.isEmpty()) "?enabled=1" else "&enabled=1"
        return arr("GET", "/api/plugins$q").toPluginList()
    }
    suspend fun upsertPlugin(p: ForumPlugin): ForumPlugin = ForumPlugin.from(obj("POST", "/api/plugins", p.toJson()))
    suspend fun patchPlugin(id: String, patch: JSONObject): ForumPlugin = ForumPlugin.from(obj("PATCH", "/api/plugins/$id", patch))

    // ── helpers ──
    private fun Tag.toJson() = JSONObject().put("id", id).put("name", name).put("color", color)
        .put("icon", icon).put("creatorUUID", creatorUUID).put("creatorUid", creatorUid).put("createdAt", createdAt)

    /**
     * Serialises every field, including counters and timestamps. List fields are wrapped in
     * JSONArray, and each attachment goes through Attachment.toJson.
     */
    private fun Post.toJson() = JSONObject()
        .put("id", id).put("uuid", uuid).put("authorUUID", authorUUID).put("authorUid", authorUid)
        .put("authorName", authorName).put("authorAvatar", authorAvatar)
        .put("title", title).put("content", content).put("tags", JSONArray(tags))
        .put("attachments", JSONArray(attachments.map { Attachment.toJson(it) }))
        .put("likes", likes).put("likers", JSONArray(likers)).put("views", views)
        .put("commentsCount", commentsCount).put("pinned", pinned).put("announce", announce)
        .put("createdAt", createdAt).put("updatedAt", updatedAt)

    private fun Comment.toJson() = JSONObject()
        .put("id", id).put("postId", postId).put("uuid", uuid).put("authorUUID", authorUUID)
        .put("authorUid", authorUid).put("authorName", authorName).put("authorAvatar", authorAvatar)
        .put("content", content).put("attachments", JSONArray(attachments.map { Attachment.toJson(it) }))
        .put("likes", likes).put("likers", JSONArray(likers)).put("createdAt", createdAt)

    /**
     * updatedAt is stamped with the device's current time on every upsert, not taken from the
     * plugin's own updatedAt.
     */
    private fun ForumPlugin.toJson() = JSONObject()
        .put("id", id).put("name", name).put("version", version).put("author", author)
        .put("description", description).put("icon", icon).put("scope", scope).put("enabled", enabled)
        .put("manifest", manifest).put("createdAt", createdAt).put("updatedAt", System.currentTimeMillis())
}
