/*
 * Keeps the forum client's observable state (signed-in user, posts, tags, plugins, site settings
 * and status flags) in Compose state and sends every change through SkyArgApi, updating the cached
 * lists from what the server returns. The session token is kept in private shared preferences. It
 * is restored at construction, saved after login or register, and cleared on logout or account
 * deletion. bootstrap runs first: it loads site settings and then the current user, fetches
 * plugins at the same time, then refreshes content. Mutations wrapped in runCatching update caches
 * only after the API call returns, so a failure leaves local state as it was.
 */
package org.belnelor.kick.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.belnelor.kick.core.SettingsStore
import org.belnelor.kick.plugin.ForumPlugin

/**
 * Holds app-wide state and orchestrates API calls.
 */
class ForumRepository(
    context: Context,
    private val settings: SettingsStore,
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("skyarg_session", Context.MODE_PRIVATE)

    // The API reads the current server URL per request, so switching servers in
    // Settings takes effect without rebuilding the client.
    val api = SkyArgApi { settings.state.serverBase }

    /** Android versionCode of this client. */
    val appVersionCode: Int = try {
        // Any failure in the package lookup gives 0.
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
    } catch (_: Throwable) { 0 }

    /**
     * The internal setters let other code in this module assign state. myComments, loading and
     * booted have private setters and change only in this class.
     */
    var me by mutableStateOf<User?>(null); internal set
    val isLoggedIn get() = me != null
    /**
     * This is false for a null uuid and whenever nobody is logged in.
     */
    fun isMe(uuid: String?) = uuid != null && me?.uuid == uuid

    var posts by mutableStateOf<List<Post>>(emptyList()); internal set
    var tags by mutableStateOf<List<Tag>>(emptyList()); internal set
    var plugins by mutableStateOf<List<ForumPlugin>>(emptyList()); internal set
    var usersCount by mutableStateOf(0); internal set

    /** The logged-in user's comments across all posts. */
    var myComments by mutableStateOf<List<Comment>>(emptyList()); private set

    /** Site-wide runtime settings. */
    var site by mutableStateOf(SiteSettings()); internal set
    /**
     * Derived from site, so it changes only when site is replaced, for example by
     * pollSiteSettings.
     */
    val shutdown get() = site.shutdown

    var loading by mutableStateOf(false); private set
    var lastError by mutableStateOf<String?>(null); internal set
    var booted by mutableStateOf(false); private set

    init {
        // The saved token is restored before any request so calls carry it, but me stays null
        // here, so isLoggedIn is false until bootstrap, login or register sets it.
        api.token = prefs.getString(K_TOKEN, null)
    }

    /**
     * The token is set in memory and persisted together. A null or blank token removes the stored
     * key, so the next launch starts without one.
     */
    private fun rememberToken(t: String?) {
        api.token = t
        prefs.edit().apply {
            if (t.isNullOrBlank()) remove(K_TOKEN) else putString(K_TOKEN, t)
        }.apply()
    }

    /** Load everything: settings first, then content. */
    suspend fun bootstrap() {
        loading = true
        try {
            // The scope waits for both children. The site loader finishes before the me loader
            // starts, while the plugin fetch runs in parallel. If a loader throws, the scope
            // cancels the plugin fetch and the exception leaves bootstrap, but finally still
            // clears loading and sets booted.
            coroutineScope {
                launch {
                    BootstrapSiteLoader(this@ForumRepository).run()
                    BootstrapMeLoader(this@ForumRepository).run()
                }
                launch {
                    // A failed plugin fetch is swallowed and leaves the existing plugins list
                    // untouched.
                    try { api.listPlugins("forum") } catch (e: Throwable) { null }?.let { plugins = it }
                }
            }
            // Settings were just loaded above, so they are not requested again.
            refreshContent(loadSettings = false)
        } finally {
            loading = false
            booted = true
        }
    }

    suspend fun refreshContent(loadSettings: Boolean = true) {
        // lastError is cleared before the new requests start, so it only holds errors from this
        // refresh.
        lastError = null
        // The requests start together. A failed one keeps the previous list or count.
        coroutineScope { refreshContentBlock(loadSettings, this@ForumRepository) }
    }

    suspend fun refreshMyComments() {
        // With nobody logged in, the list is emptied and no request is made.
        val uuid = me?.uuid ?: run { myComments = emptyList(); return }
        // A failed request keeps the previous comments instead of clearing them.
        myComments = try { api.listCommentsByAuthor(uuid) } catch (_: Throwable) { null } ?: myComments
    }

    /**
     * Lightweight poll of site settings for the shutdown watcher. Returns true if
     * the shutdown flag changed since last call.
     */
    suspend fun pollSiteSettings(): Boolean {
        // A failed request returns false and leaves site unchanged. For example, if shutdown was
        // false and the server now says true, site is replaced and the call returns true.
        val s = try { api.getSettings() } catch (_: Throwable) { null } ?: return false
        val was = shutdown
        site = s
        return s.shutdown != was
    }

    // ---- auth ----
    suspend fun login(key: String, password: String): Result<User> = runCatching {
        // The token the API holds after the call is persisted before me is set.
        api.login(key, password).also { rememberToken(api.token); me = it }
    }

    suspend fun register(
        uid: String, name: String, password: String, email: String,
        gender: String, bio: String, avatar: String = "",
    ): Result<User> = runCatching {
        api.register(uid, name, password, email, gender, avatar, bio)
            .also { rememberToken(api.token); me = it }
    }

    suspend fun logout() {
        // This call is not wrapped, so if api.logout throws, the exception propagates and the
        // local token, me and myComments stay as they were.
        withContext(Dispatchers.IO) { api.logout() }
        rememberToken(null)
        me = null
        myComments = emptyList()
    }

    suspend fun deleteAccount(password: String): Result<Unit> = runCatching {
        withContext(Dispatchers.IO) { api.deleteMe(password) }
        // Cached posts are cleared as well, not just the user's own data.
        rememberToken(null); me = null; posts = emptyList(); myComments = emptyList()
    }

    suspend fun updateProfile(
        name: String? = null,
        bio: String? = null,
        avatar: String? = null,
        email: String? = null,
        gender: String? = null,
    ): Result<User> = runCatching {
        // With nobody logged in, this throws, and runCatching turns that into a failed Result.
        val u = requireNotNull(me)
        // Only non-null arguments go into the body.
        val body = JSONObject().apply {
            name?.let { put("name", it) }
            bio?.let { put("bio", it) }
            avatar?.let { put("avatar", it) }
            email?.let { put("email", it) }
            gender?.let { put("gender", it) }
        }
        api.patchUser(u.uuid, body).also { updated ->
            me = updated
            // Reflect the new name/avatar in the cached posts.
            posts = posts.map { p ->
                if (p.authorUUID == u.uuid)
                    // Posts are matched by the author's uuid, so a changed uid or name does not
                    // break the match.
                    p.copy(authorName = updated.name, authorAvatar = updated.avatar)
                else p
            }
        }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> =
        runCatching { api.changePassword(oldPassword, newPassword) }

    /**
     * Create a post with optional attachments.
     */
    suspend fun createPost(
        title: String,
        content: String,
        tagIds: List<String>,
        attachments: List<Attachment> = emptyList(),
        announce: Boolean = false,
        pinned: Boolean = false,
    ): Result<Post> = runCatching {
        val u = requireNotNull(me) { "请先登录" }
        val now = System.currentTimeMillis()
        val isAdmin = u.isAdmin
        // The id is "post_" followed by the first 20 hex characters of a random UUID with its
        // dashes removed.
        val post = Post(
            id = "post_" + UUID.randomUUID().toString().replace("-", "").take(20),
            authorUUID = u.uuid,
            authorUid = u.uid,
            authorName = u.name,
            authorAvatar = u.avatar,
            title = title,
            content = content,
            tags = tagIds,
            attachments = attachments,
            // Announcements/pins are admin-only; send only if admin.
            pinned = pinned && isAdmin,
            announce = announce && isAdmin,
            createdAt = now,
            updatedAt = now,
        )
        // The created post is put first in the list. distinctBy keeps the first occurrence, so if
        // the id already existed, the server's copy replaces the old entry.
        api.createPost(post).also { created -> posts = (listOf(created) + posts).distinctBy { it.id } }
    }

    /** Edit a post: title/content/tags/attachments. */
    suspend fun updatePost(
        target: Post,
        title: String,
        content: String,
        tagIds: List<String>,
        attachments: List<Attachment> = emptyList(),
    ): Result<Post> = runCatching {
        val updated = target.copy(
            title = title, content = content, tags = tagIds,
            attachments = attachments, updatedAt = System.currentTimeMillis(),
        )
        // The edit is sent through createPost with the post's existing id. The cached entry with
        // that id is replaced, and if no entry matches, the list is unchanged.
        api.createPost(updated).also { p -> posts = posts.map { if (it.id == p.id) p else it } }
    }

    /** Total attachment chars a set consumes against the budget. */
    fun attachmentBudgetUsed(list: List<Attachment>) = list.sumOf { it.budgetChars }

    /** Posts authored by the given user (by immutable uuid). */
    fun postsBy(uuid: String?): List<Post> =
        if (uuid.isNullOrBlank()) emptyList() else posts.filter { it.authorUUID == uuid }

    suspend fun toggleLike(post: Post): Result<Post> = runCatching {
        val u = requireNotNull(me) { "请先登录" }
        val uuid = u.uuid
        // Rebuild likers from the copy the caller passes in.
        val liked = post.likedBy(uuid)
        // The like is toggled against the caller's copy. For example, with likers [a, b] and
        // current user a, next becomes [b] and likes becomes 1; for user c it becomes [a, b, c]
        // and likes becomes 3.
        val next = post.likers.toMutableList().apply { if (liked) remove(uuid) else add(uuid) }
        val updated = post.copy(likers = next, likes = next.size)
        val body = JSONObject().apply {
            put("likers", JSONArray(next)); put("likes", next.size)
        }
        // The cache takes the post the server returns, not the locally built copy.
        api.patchPost(post.id, body).also { replacePost(it) }
    }

    /** Increment views (best-effort). */
    suspend fun bumpViews(post: Post) {
        try {
            // The count comes from the caller's copy plus one, so a stale copy sends a stale
            // count.
            val body = JSONObject().put("views", post.views + 1)
            api.patchPost(post.id, body).also { replacePost(it) }
        } catch (_: Throwable) { /* non-essential */ }
    }

    suspend fun deletePost(id: String): Result<Unit> = runCatching {
        // The post is removed from the cache only after the server delete succeeds.
        api.deletePost(id); posts = posts.filterNot { it.id == id }
    }

    /**
     * If no cached post has this id, the list is left unchanged.
     */
    private fun replacePost(p: Post) { posts = posts.map { if (it.id == p.id) p else it } }

    suspend fun loadComments(postId: String): Result<List<Comment>> =
        runCatching { api.listComments(postId) }

    suspend fun addComment(
        postId: String,
        text: String,
        attachments: List<Attachment> = emptyList(),
    ): Result<Comment> = runCatching {
        val u = requireNotNull(me) { "请先登录" }
        val c = Comment(
            id = "c_" + UUID.randomUUID().toString().replace("-", "").take(20),
            postId = postId,
            authorUUID = u.uuid, authorUid = u.uid,
            authorName = u.name, authorAvatar = u.avatar,
            content = text, attachments = attachments,
            createdAt = System.currentTimeMillis(),
        )
        // The count update happens only when the post is cached and uses the cached count plus
        // one. If that patch fails, the comment is still reported as created.
        api.createComment(c).also {
            posts.find { p -> p.id == postId }?.let { p ->
                try {
                    val body = JSONObject().put("commentsCount", p.commentsCount + 1)
                    replacePost(api.patchPost(postId, body))
                } catch (_: Throwable) { /* ignore */ }
            }
        }
    }

    /**
     * Neither the cached commentsCount nor myComments is adjusted here.
     */
    suspend fun deleteComment(id: String): Result<Unit> = runCatching { api.deleteComment(id) }

    /**
     * Admin status is taken from the role string "admin". When logged out, both arguments are null
     * and false.
     */
    fun canManageTag(tag: Tag): Boolean = tag.canManage(me?.uuid, me?.role == "admin")

    /** Create a tag; caller becomes its owner. Returns the created tag. */
    suspend fun createTag(name: String, color: String = "#6750A4", icon: String = "label"): Result<Tag> = runCatching {
        // The name is trimmed before checking. An empty name or one longer than TAG_NAME_MAX fails
        // the Result. When logged out, the creator fields become empty strings.
        val n = name.trim(); require(n.isNotEmpty()) { "标签名不能为空" }; require(n.length <= TAG_NAME_MAX) { "标签名最多 20 个字" }
        val tag = Tag(
            id = "tag_" + UUID.randomUUID().toString().replace("-", "").take(16),
            name = n, color = color, icon = icon,
            creatorUUID = me?.uuid.orEmpty(), creatorUid = me?.uid.orEmpty(),
            createdAt = System.currentTimeMillis(),
        )
        // The new tag is appended. If its id already exists, distinctBy keeps the existing entry.
        api.createTag(tag).also { created -> tags = (tags + created).distinctBy { it.id } }
    }

    /** Edit a tag (name/color/icon). */
    suspend fun editTag(tag: Tag, name: String, color: String?, icon: String?): Result<Tag> = runCatching {
        val n = name.trim(); require(n.isNotEmpty()) { "标签名不能为空" }; require(n.length <= TAG_NAME_MAX) { "标签名最多 20 个字" }
        // With org.json, putting a null value removes the key, so a null color or icon is simply
        // left out of the body.
        val body = JSONObject().apply { put("name", n); put("color", color); put("icon", icon) }
        api.patchTag(tag.id, body).also { replaceTag(it) }
    }

    /** Delete a tag. Posts keep their tagIds. */
    suspend fun deleteTag(tag: Tag): Result<Unit> = runCatching {
        // Only the tag list is updated. Posts that reference the deleted tag id are not changed.
        api.deleteTag(tag.id); tags = tags.filterNot { it.id == tag.id }
    }

    /**
     * If no cached tag has this id, the list is left unchanged.
     */
    private fun replaceTag(t: Tag) { tags = tags.map { if (it.id == t.id) t else it } }

    suspend fun reloadPlugins(): Result<List<ForumPlugin>> = runCatching {
        // Unlike the fetch during bootstrap, a failure here is returned to the caller and the list
        // stays as it was.
        api.listPlugins("forum", true).also { plugins = it }
    }

    private companion object {
        const val K_TOKEN = "token"
    }
}
