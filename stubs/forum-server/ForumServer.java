/*
 * Stand-in for the forum REST server, which can't be had here: a small in-memory server for tests
 * and manual runs on the JDK's com.sun.net.httpserver and org.json, shaped by the app's callers
 * (data/SkyArgApi.kt and the model readers). State is seeded from seed.json (a path given to
 * start/main, else system property forum.seed, else stubs/forum-server/seed.json under the working
 * directory); GET /api/file?id=NAME serves files/NAME next to the seed. Errors are {"error": "..."}
 * with 400 bad input, 401 not signed in or wrong login, 403 not allowed, 404 unknown, 409 taken.
 *
 * Run standalone from the project root:
 *   javac -cp $AA -d /tmp/fs-classes stubs/forum-server/*.java
 *   java -cp $AA:/tmp/fs-classes stubs.forum.ForumServer 8080
 * where AA is ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 */
package stubs.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForumServer {
    /** An error reply: HTTP status plus the message sent as {"error": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** A raw file reply. */
    record Blob(byte[] data, String type) {}

    private final Map<String, JSONObject> users = new LinkedHashMap<>(), posts = new LinkedHashMap<>(),
            comments = new LinkedHashMap<>(), tags = new LinkedHashMap<>(), plugins = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();
    private JSONObject settings;
    private final Path filesDir;
    private final HttpServer http;
    private final ExecutorService pool;
    private long lastTime;

    private ForumServer(int port, Path seed) throws IOException, JSONException {
        JSONObject s = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
        filesDir = seed.toAbsolutePath().getParent().resolve("files");
        settings = s.optJSONObject("settings") != null ? s.getJSONObject("settings") : new JSONObject();
        JSONArray us = s.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            passwords.put(u.getString("uuid"), (String) u.remove("password"));
            users.put(u.getString("uuid"), u);
        }
        load(s, "posts", posts); load(s, "comments", comments); load(s, "tags", tags); load(s, "plugins", plugins);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "forum-server"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private static void load(JSONObject seed, String key, Map<String, JSONObject> into) throws JSONException {
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) into.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default seed file. */
    public static ForumServer start(int port) { return start(port, null); }

    /** Starts with the given seed file; null means the forum.seed property or stubs/forum-server/seed.json. */
    public static ForumServer start(int port, String seedPath) {
        String p = seedPath != null ? seedPath : System.getProperty("forum.seed", "stubs/forum-server/seed.json");
        try {
            return new ForumServer(port, Paths.get(p));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("forum server failed to start with seed " + p, e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println(s.baseUrl());
    }

    // ── HTTP plumbing ──

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String m = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            m = (m != null ? m : ex.getRequestMethod()).toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) throw unknown();
            String[] seg = path.substring(5).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String tok = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Object r;
            synchronized (this) {
                JSONObject me = tok == null || !tokens.containsKey(tok) ? null : users.get(tokens.get(tok));
                r = route(m, seg[0], seg.length > 1 ? seg[1] : null, q, body, me, tok);
                if (!(r instanceof Blob)) r = r.toString();
            }
            if (r instanceof Blob b) { out = b.data(); type = b.type(); } else out = ((String) r).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            code = f.code;
            out = error(f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            out = error("请求格式错误");
        } catch (RuntimeException e) {
            code = 500;
            out = error("服务器出错了：" + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] error(String msg) {
        return ("{\"error\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Object route(String m, String res, String id, Map<String, String> q, JSONObject b, JSONObject me, String tok) throws JSONException {
        switch (res) {
            case "auth": return auth(m, id == null ? "" : id, b, me, tok);
            case "posts": return posts(m, id, q, b, me);
            case "comments": return comments(m, id, q, b, me);
            case "tags": return tags(m, id, b, me);
            case "users": return users(m, id, q, b, me);
            case "settings": return settings(m, id, b, me);
            case "plugins": return plugins(m, id, q, b, me);
            case "file": if (m.equals("GET") && id == null) return file(q.get("id")); else throw unknown();
            default: throw unknown();
        }
    }

    // ── auth ──

    private Object auth(String m, String act, JSONObject b, JSONObject me, String tok) throws JSONException {
        switch (m + " " + act) {
            case "POST register": {
                String uid = b.optString("uid").trim(), pw = b.optString("password"), name = b.optString("name").trim();
                if (uid.isEmpty() || pw.isEmpty()) throw new Fail(400, "账号和密码不能为空");
                if (byUid(uid) != null) throw new Fail(409, "账号已被占用");
                JSONObject u = new JSONObject().put("uuid", newId("u_")).put("uid", uid).put("name", name.isEmpty() ? uid : name)
                        .put("email", b.optString("email")).put("gender", b.optString("gender")).put("bio", b.optString("bio"))
                        .put("avatar", b.optString("avatar")).put("role", "user").put("banned", false).put("banReason", "")
                        .put("banUntil", 0).put("createdAt", now());
                users.put(u.getString("uuid"), u);
                passwords.put(u.getString("uuid"), pw);
                return session(u);
            }
            case "POST login": {
                JSONObject u = byUid(b.optString("uid").trim());
                if (u == null || !b.optString("password").equals(passwords.get(u.getString("uuid")))) throw new Fail(401, "账号或密码错误");
                if (banned(u)) throw new Fail(403, "账号已被封禁" + (u.optString("banReason").isEmpty() ? "" : "：" + u.optString("banReason")));
                return session(u);
            }
            case "POST logout": if (tok != null) tokens.remove(tok); return ok();
            case "GET me": return new JSONObject().put("user", me == null ? JSONObject.NULL : me);
            case "DELETE me": checkPassword(me, b.optString("password")); removeUser(me.getString("uuid")); return ok();
            case "POST bootstrap": return new JSONObject().put("settings", settings);
            case "POST change-password": {
                checkPassword(me, b.optString("oldPassword"));
                String np = b.optString("newPassword");
                if (np.isEmpty()) throw new Fail(400, "新密码不能为空");
                passwords.put(me.getString("uuid"), np);
                return ok();
            }
            default: throw unknown();
        }
    }

    private JSONObject session(JSONObject u) throws JSONException {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.getString("uuid"));
        return new JSONObject().put("token", t).put("user", u);
    }

    private JSONObject byUid(String uid) {
        for (JSONObject u : users.values()) if (u.optString("uid").equalsIgnoreCase(uid)) return u;
        return null;
    }

    private void checkPassword(JSONObject me, String pw) throws JSONException {
        need(me);
        if (!pw.equals(passwords.get(me.getString("uuid")))) throw new Fail(403, "密码错误");
    }

    private void removeUser(String uuid) {
        users.remove(uuid);
        passwords.remove(uuid);
        tokens.values().removeIf(uuid::equals);
    }

    // ── posts ──

    private Object posts(String m, String id, Map<String, String> q, JSONObject b, JSONObject me) throws JSONException {
        if (id == null && m.equals("GET")) {
            String a = q.getOrDefault("authorUUID", "");
            return list(posts, p -> a.isEmpty() || a.equals(p.optString("authorUUID")), true);
        }
        if (id == null && m.equals("POST")) return savePost(b, active(me));
        if (id == null) throw unknown();
        JSONObject p = find(posts, id, "帖子不存在");
        if (m.equals("PATCH")) return patchPost(p, b, me);
        if (!m.equals("DELETE")) throw unknown();
        owner(me, p, "authorUUID");
        posts.remove(id);
        comments.values().removeIf(c -> id.equals(c.optString("postId")));
        return ok();
    }

    /** Creates a post, or replaces the editable fields of the post with the same id (the app's edit). */
    private JSONObject savePost(JSONObject b, JSONObject me) throws JSONException {
        String id = b.optString("id").trim(), title = b.optString("title").trim(), content = b.optString("content");
        if (title.isEmpty() && content.isBlank()) throw new Fail(400, "标题和内容不能都为空");
        JSONObject p = id.isEmpty() ? null : posts.get(id);
        if (p != null) owner(me, p, "authorUUID");
        else {
            p = new JSONObject().put("id", id.isEmpty() ? newId("post_") : id).put("uuid", me.getString("uuid"))
                    .put("authorUUID", me.getString("uuid")).put("authorUid", me.optString("uid"))
                    .put("authorName", me.optString("name")).put("authorAvatar", me.optString("avatar"))
                    .put("tags", new JSONArray()).put("attachments", new JSONArray()).put("likes", 0)
                    .put("likers", new JSONArray()).put("views", 0).put("commentsCount", 0)
                    .put("pinned", false).put("announce", false).put("createdAt", now());
            posts.put(p.getString("id"), p);
        }
        p.put("title", title).put("content", content).put("updatedAt", now());
        if (b.has("tags")) p.put("tags", strings(b.getJSONArray("tags")));
        if (b.has("attachments")) p.put("attachments", b.getJSONArray("attachments"));
        if (isAdmin(me)) p.put("pinned", b.optBoolean("pinned", p.optBoolean("pinned"))).put("announce", b.optBoolean("announce", p.optBoolean("announce")));
        return p;
    }

    /**
     * views may be set by anyone; likes, likers and commentsCount need a signed-in user; title,
     * content, tags and attachments the author or an admin; pinned and announce an admin. A non-admin's
     * likers only add or remove the caller, so a stale list never drops other users' likes.
     */
    private JSONObject patchPost(JSONObject p, JSONObject b, JSONObject me) throws JSONException {
        boolean edit = has(b, "title", "content", "tags", "attachments"), flags = has(b, "pinned", "announce");
        if (edit || flags || has(b, "likes", "likers", "commentsCount")) need(me);
        if (edit) owner(me, p, "authorUUID");
        if (flags) admin(me);
        for (String k : new String[] {"likes", "views", "commentsCount"}) if (b.has(k)) p.put(k, Math.max(0, b.getInt(k)));
        if (b.has("likers")) {
            JSONArray sent = b.getJSONArray("likers");
            Set<String> likers = new LinkedHashSet<>();
            if (isAdmin(me)) for (int i = 0; i < sent.length(); i++) likers.add(sent.getString(i));
            else {
                JSONArray cur = p.optJSONArray("likers");
                for (int i = 0; cur != null && i < cur.length(); i++) likers.add(cur.getString(i));
                String uuid = me.getString("uuid");
                boolean mine = false;
                for (int i = 0; i < sent.length(); i++) mine |= uuid.equals(sent.optString(i));
                if (mine) likers.add(uuid); else likers.remove(uuid);
            }
            p.put("likers", new JSONArray(likers)).put("likes", likers.size());
        }
        if (b.has("title")) p.put("title", b.getString("title"));
        if (b.has("content")) p.put("content", b.getString("content"));
        if (b.has("tags")) p.put("tags", strings(b.getJSONArray("tags")));
        if (b.has("attachments")) p.put("attachments", b.getJSONArray("attachments"));
        if (edit) p.put("updatedAt", now());
        if (b.has("pinned")) p.put("pinned", b.getBoolean("pinned"));
        if (b.has("announce")) p.put("announce", b.getBoolean("announce"));
        return p;
    }

    // ── comments ──

    private Object comments(String m, String id, Map<String, String> q, JSONObject b, JSONObject me) throws JSONException {
        if (id == null && m.equals("GET")) {
            String pid = q.getOrDefault("postId", ""), a = q.getOrDefault("authorUUID", "");
            return list(comments, c -> (pid.isEmpty() || pid.equals(c.optString("postId")))
                    && (a.isEmpty() || a.equals(c.optString("authorUUID"))), false);
        }
        if (id == null && m.equals("POST")) {
            active(me);
            JSONObject post = find(posts, b.optString("postId"), "帖子不存在");
            JSONArray att = b.optJSONArray("attachments");
            if (b.optString("content").isBlank() && (att == null || att.length() == 0)) throw new Fail(400, "评论不能为空");
            String cid = b.optString("id").trim();
            if (comments.containsKey(cid)) throw new Fail(409, "评论已存在");
            JSONObject c = new JSONObject().put("id", cid.isEmpty() ? newId("c_") : cid).put("postId", post.getString("id"))
                    .put("uuid", me.getString("uuid")).put("authorUUID", me.getString("uuid")).put("authorUid", me.optString("uid"))
                    .put("authorName", me.optString("name")).put("authorAvatar", me.optString("avatar"))
                    .put("content", b.optString("content")).put("attachments", att == null ? new JSONArray() : att)
                    .put("likes", 0).put("likers", new JSONArray()).put("createdAt", now());
            comments.put(c.getString("id"), c);
            recount(post);
            return c;
        }
        if (id == null || !m.equals("DELETE")) throw unknown();
        JSONObject c = find(comments, id, "评论不存在");
        owner(me, c, "authorUUID");
        comments.remove(id);
        JSONObject post = posts.get(c.optString("postId"));
        if (post != null) recount(post);
        return ok();
    }

    private void recount(JSONObject post) throws JSONException {
        int n = 0;
        for (JSONObject c : comments.values()) if (post.getString("id").equals(c.optString("postId"))) n++;
        post.put("commentsCount", n);
    }

    // ── tags ──

    private Object tags(String m, String id, JSONObject b, JSONObject me) throws JSONException {
        if (id == null && m.equals("GET")) return list(tags, t -> true, false);
        if (id == null && m.equals("POST")) {
            active(me);
            String tid = b.optString("id").trim();
            if (tags.containsKey(tid)) throw new Fail(409, "标签已存在");
            JSONObject t = new JSONObject().put("id", tid.isEmpty() ? newId("tag_") : tid).put("name", tagName(b, null))
                    .put("color", or(b.optString("color"), "#6750A4")).put("icon", or(b.optString("icon"), "label"))
                    .put("creatorUUID", me.getString("uuid")).put("creatorUid", me.optString("uid")).put("createdAt", now());
            tags.put(t.getString("id"), t);
            return t;
        }
        if (id == null) throw unknown();
        JSONObject t = find(tags, id, "标签不存在");
        owner(me, t, "creatorUUID");
        if (m.equals("DELETE")) { tags.remove(id); return ok(); }
        if (!m.equals("PATCH")) throw unknown();
        if (b.has("name")) t.put("name", tagName(b, id));
        if (!b.optString("color").isBlank()) t.put("color", b.getString("color"));
        if (!b.optString("icon").isBlank()) t.put("icon", b.getString("icon"));
        return t;
    }

    /** The trimmed name from b: 1 to 20 characters, not already used by another tag (case-insensitive). */
    private String tagName(JSONObject b, String selfId) throws JSONException {
        String n = b.optString("name").trim();
        if (n.isEmpty() || n.length() > 20) throw new Fail(400, "标签名需为 1 到 20 个字");
        for (JSONObject t : tags.values())
            if (!t.getString("id").equals(selfId) && t.optString("name").equalsIgnoreCase(n)) throw new Fail(409, "标签名已被使用");
        return n;
    }

    // ── users ──

    private Object users(String m, String id, Map<String, String> q, JSONObject b, JSONObject me) throws JSONException {
        if (id == null && m.equals("GET")) {
            String u = q.getOrDefault("uuid", "");
            return list(users, x -> u.isEmpty() || u.equals(x.optString("uuid")), false);
        }
        if (id == null) throw unknown();
        JSONObject u = find(users, id, "用户不存在");
        if (m.equals("DELETE")) { admin(me); removeUser(id); return ok(); }
        if (!m.equals("PATCH")) throw unknown();
        need(me);
        if (!isAdmin(me) && !me.getString("uuid").equals(id)) throw new Fail(403, "只能修改自己的资料");
        if (has(b, "role", "banned", "banReason", "banUntil")) admin(me);
        if (b.has("name") && b.optString("name").isBlank()) throw new Fail(400, "昵称不能为空");
        for (String k : new String[] {"name", "bio", "avatar", "email", "gender", "role", "banReason"})
            if (b.has(k)) u.put(k, k.equals("name") ? b.getString(k).trim() : b.getString(k));
        if (b.has("banned")) u.put("banned", b.getBoolean("banned"));
        if (b.has("banUntil")) u.put("banUntil", b.getLong("banUntil"));
        if (has(b, "name", "avatar")) for (Map<String, JSONObject> map : List.of(posts, comments))
            for (JSONObject x : map.values()) if (id.equals(x.optString("authorUUID")))
                x.put("authorName", u.optString("name")).put("authorAvatar", u.optString("avatar"));
        return u;
    }

    // ── settings ──

    private Object settings(String m, String id, JSONObject b, JSONObject me) throws JSONException {
        if (id != null) throw unknown();
        if (m.equals("GET")) return settings;
        if (!m.equals("PATCH")) throw unknown();
        admin(me);
        if (b.has("shutdown")) settings.put("shutdown", b.getBoolean("shutdown"));
        if (b.has("darkMode")) settings.put("darkMode", b.getBoolean("darkMode"));
        if (b.has("version")) settings.put("version", b.getInt("version"));
        for (String k : new String[] {"theme", "siteName", "downloadUrl"}) if (b.has(k)) settings.put(k, b.getString(k));
        return settings;
    }

    // ── plugins ──

    private Object plugins(String m, String id, Map<String, String> q, JSONObject b, JSONObject me) throws JSONException {
        if (id == null && m.equals("GET")) {
            String scope = q.getOrDefault("scope", "");
            boolean on = "1".equals(q.get("enabled")) || "true".equals(q.get("enabled"));
            return list(plugins, p -> (scope.isEmpty() || scope.equals(p.optString("scope", "forum")))
                    && (!on || p.optBoolean("enabled", true)), false);
        }
        admin(me);
        if (id == null && m.equals("POST")) {
            String pid = b.optString("id").trim();
            if (pid.isEmpty()) throw new Fail(400, "插件 id 不能为空");
            JSONObject old = plugins.get(pid);
            JSONObject p = new JSONObject().put("id", pid).put("name", or(b.optString("name"), pid))
                    .put("version", or(b.optString("version"), "1.0.0")).put("author", b.optString("author"))
                    .put("description", b.optString("description")).put("icon", or(b.optString("icon"), "extension"))
                    .put("scope", or(b.optString("scope"), "forum")).put("enabled", b.optBoolean("enabled", true))
                    .put("manifest", manifest(b.opt("manifest")))
                    .put("createdAt", old != null ? old.optLong("createdAt") : now()).put("updatedAt", now());
            plugins.put(pid, p);
            return p;
        }
        if (id == null) throw unknown();
        JSONObject p = find(plugins, id, "插件不存在");
        if (m.equals("DELETE")) { plugins.remove(id); return ok(); }
        if (!m.equals("PATCH")) throw unknown();
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id") && !k.equals("createdAt")) p.put(k, k.equals("manifest") ? manifest(b.get(k)) : b.get(k));
        }
        return p.put("updatedAt", now());
    }

    /** The manifest as an object: the app may send an object or a JSON string. */
    private static JSONObject manifest(Object raw) throws JSONException {
        if (raw instanceof JSONObject o) return o;
        if (raw instanceof String s && !s.isBlank()) return new JSONObject(s);
        return new JSONObject();
    }

    // ── files ──

    private Object file(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            throw new Fail(400, "文件名不合法");
        Path f = filesDir.resolve(name);
        if (!Files.isRegularFile(f)) throw new Fail(404, "文件不存在");
        try {
            return new Blob(Files.readAllBytes(f), name.endsWith(".png") ? "image/png" : "application/octet-stream");
        } catch (IOException e) {
            throw new Fail(500, "读取文件失败");
        }
    }

    // ── helpers ──

    private static Fail unknown() { return new Fail(404, "接口不存在"); }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    private static boolean isAdmin(JSONObject u) { return u != null && "admin".equals(u.optString("role")); }

    private static boolean banned(JSONObject u) {
        long until = u.optLong("banUntil");
        return u.optBoolean("banned") && (until <= 0 || System.currentTimeMillis() < until);
    }

    private static JSONObject need(JSONObject me) {
        if (me == null) throw new Fail(401, "请先登录");
        return me;
    }

    /** Signed in and not banned. */
    private static JSONObject active(JSONObject me) {
        if (banned(need(me))) throw new Fail(403, "账号已被封禁");
        return me;
    }

    private static void admin(JSONObject me) {
        if (!isAdmin(need(me))) throw new Fail(403, "需要管理员权限");
    }

    /** The caller must be signed in and be the object's owner (by the given field) or an admin. */
    private static void owner(JSONObject me, JSONObject o, String field) {
        if (!isAdmin(need(me)) && !me.optString("uuid").equals(o.optString(field))) throw new Fail(403, "没有权限");
    }

    private static JSONObject find(Map<String, JSONObject> map, String id, String missing) {
        JSONObject o = map.get(id);
        if (o == null) throw new Fail(404, missing);
        return o;
    }

    private static boolean has(JSONObject b, String... keys) {
        for (String k : keys) if (b.has(k)) return true;
        return false;
    }

    private static String or(String s, String fallback) { return s.isBlank() ? fallback : s; }

    /** Non-blank strings of a JSON array. */
    private static JSONArray strings(JSONArray a) {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!a.optString(i).isBlank()) r.put(a.optString(i));
        return r;
    }

    /** The matching values ordered by createdAt, newest first or oldest first. */
    private static JSONArray list(Map<String, JSONObject> map, Predicate<JSONObject> keep, boolean newestFirst) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : map.values()) if (keep.test(o)) l.add(o);
        l.sort(Comparator.comparingLong(o -> o.optLong("createdAt")));
        if (newestFirst) Collections.reverse(l);
        return new JSONArray(l);
    }

    /** Current time in ms, strictly increasing so updatedAt always changes. */
    private long now() { return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1); }

    private static String newId(String prefix) { return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
}
