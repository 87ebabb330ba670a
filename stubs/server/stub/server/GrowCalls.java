/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Growth records (note/*) and the child's avatar and banners (what GrowUpActivity,
 * GrowDetailActivity and CreateGrowActivity send). Only a child's admin guardian writes records;
 * anyone logged in reads, likes (once) and comments.
 * <pre>
 * note/get          nid -> record + {updater, avatar, status}, exts {allowFavour}
 * note/favour       nid -> {nid, count}; refused the second time
 * note/comment      nid, content -> the comment
 * note/listComments nid, page -> [{created, content, nickname, avatar}], newest first
 * note/remove       nid -> {nid}
 * note/publish      photos[0..], description, height, weight, shot, status -> the record (current child)
 * note/modify       nid + the same
 * note/import       photos (JSON [{shot, url, thumbnail}]) -> records per day, exts {count}
 * student/changeAvatar  avatar, [stid] -> the child
 * student/saveBanners   banners[0..], [stid] -> the child
 * </pre>
 */
final class GrowCalls {
    private GrowCalls() {}

    static final int COMMENT_PAGE = 10;
    static final int MAX_PHOTOS = 9;

    static void register(Routes routes) {
        routes.add("note/get", GrowCalls::get)
              .add("note/favour", GrowCalls::favour)
              .add("note/comment", GrowCalls::comment)
              .add("note/listComments", GrowCalls::listComments)
              .add("note/remove", GrowCalls::remove)
              .add("note/publish", GrowCalls::publish)
              .add("note/modify", GrowCalls::modify)
              .add("note/import", GrowCalls::importPhotos)
              .add("student/changeAvatar", GrowCalls::changeAvatar)
              .add("student/saveBanners", GrowCalls::saveBanners);
    }

    static Object get(Request q) {
        Note n = note(q);
        Account u = q.user();
        Account writer = q.store().accounts.get(n.uid);
        JSONObject data = n.toJson(q.store(), u, q.baseUrl());
        Json.put(data, "height", n.height == null ? "" : n.height);
        Json.put(data, "weight", n.weight == null ? "" : n.weight);
        Json.put(data, "updater", nickname(q.store(), writer, n.stid));
        Json.put(data, "avatar", writer == null ? "" : writer.avatar);
        return Reply.of(data).ext("allowFavour", !n.favours.contains(u.uid));
    }

    static Object favour(Request q) {
        Note n = note(q);
        if (!n.favours.add(q.user().uid)) throw Failure.conflict("您已经喜欢过了");
        return Json.obj("nid", n.nid, "count", n.favours.size());
    }

    static Object comment(Request q) {
        Note n = note(q);
        String content = q.need("content", "请输入评论内容");
        JSONObject c = Json.obj("uid", q.user().uid, "content", content, "created", Store.now());
        n.comments.add(c);
        return c;
    }

    static Object listComments(Request q) {
        Note n = note(q);
        int page = Math.max(1, q.integer("page", 1));
        JSONArray out = new JSONArray();
        for (int i = n.comments.size() - 1 - (page - 1) * COMMENT_PAGE, k = 0; i >= 0 && k < COMMENT_PAGE; i--, k++) {
            JSONObject c = n.comments.get(i);
            Account a = q.store().accounts.get(c.optInt("uid"));
            out.put(Json.obj("created", c.optString("created"), "content", c.optString("content"),
                    "nickname", nickname(q.store(), a, n.stid), "avatar", a == null ? "" : a.avatar));
        }
        return out;
    }

    static Object remove(Request q) {
        Note n = note(q);
        admin(q, n.stid);
        q.store().notes.remove(n.nid);
        return Json.obj("nid", n.nid);
    }

    static Object publish(Request q) {
        Student st = AccountCalls.student(q);
        if (st == null) throw Failure.notFound("请先添加宝宝");
        admin(q, st.stid);
        Note n = new Note();
        n.nid = q.store().nextId("nid");
        n.stid = st.stid;
        n.uid = q.user().uid;
        n.created = Store.now();
        fill(q, n);
        q.store().notes.put(n.nid, n);
        return n.toJson(q.store(), q.user(), q.baseUrl());
    }

    static Object modify(Request q) {
        Note n = note(q);
        admin(q, n.stid);
        fill(q, n);
        return n.toJson(q.store(), q.user(), q.baseUrl());
    }

    /** One record per day of the photos' shots (at most 9 photos each); photos without url are skipped. */
    static Object importPhotos(Request q) {
        Student st = AccountCalls.student(q);
        if (st == null) throw Failure.notFound("请先添加宝宝");
        admin(q, st.stid);
        JSONArray photos = q.jsonArray("photos");
        Map<String, List<JSONObject>> days = new TreeMap<>();
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject p = photos.optJSONObject(i);
            if (p == null || p.optString("url").isEmpty()) continue;
            String shot = shot(p.optString("shot"));
            days.computeIfAbsent(shot.substring(0, 10), k -> new ArrayList<>())
                .add(Json.obj("shot", shot, "url", p.optString("url"), "thumbnail", p.optString("thumbnail", p.optString("url"))));
        }
        if (days.isEmpty()) throw Failure.badParam("没有上传成功的照片");
        int count = 0;
        for (List<JSONObject> day : days.values()) {
            day.sort((a, b) -> a.optString("shot").compareTo(b.optString("shot")));
            for (int from = 0; from < day.size(); from += MAX_PHOTOS) {
                Note n = new Note();
                n.nid = q.store().nextId("nid");
                n.stid = st.stid;
                n.uid = q.user().uid;
                n.created = Store.now();
                n.shot = day.get(from).optString("shot");
                for (JSONObject p : day.subList(from, Math.min(day.size(), from + MAX_PHOTOS))) {
                    n.photos.put(Json.obj("url", p.optString("url"), "thumbnail", p.optString("thumbnail")));
                }
                q.store().notes.put(n.nid, n);
                count++;
            }
        }
        return Reply.of(new JSONObject()).ext("count", count);
    }

    static Object changeAvatar(Request q) {
        Student st = child(q);
        st.avatar = q.need("avatar", "请上传头像");
        return st.toJson(q.store(), q.user());
    }

    static Object saveBanners(Request q) {
        Student st = child(q);
        st.banners = Json.arr(q.list("banners"));
        return st.toJson(q.store(), q.user());
    }

    // ---- helpers ----

    private static Note note(Request q) {
        Note n = q.store().notes.get(q.integer("nid", 0));
        if (n == null) throw Failure.notFound("成长录不存在");
        return n;
    }

    /** The child named by stid, else the current one, of which the caller is admin guardian. */
    private static Student child(Request q) {
        Student st = AccountCalls.student(q);
        if (st == null) throw Failure.notFound("请先添加宝宝");
        admin(q, st.stid);
        return st;
    }

    private static void admin(Request q, int stid) {
        Relation r = q.store().relation(q.user().uid, stid);
        if (r == null || r.role != Relation.ADMIN) throw Failure.forbidden("只有宝宝的管理员才能修改成长录");
    }

    /** The fields publish and modify share. */
    private static void fill(Request q, Note n) {
        List<String> urls = q.list("photos");
        if (urls.isEmpty()) throw Failure.badParam("请至少添加一张照片");
        if (urls.size() > MAX_PHOTOS) throw Failure.badParam("最多只能添加9张照片");
        n.shot = shot(q.str("shot"));
        n.description = q.str("description").trim();
        n.height = q.str("height").trim().isEmpty() ? null : q.str("height").trim();
        n.weight = q.str("weight").trim().isEmpty() ? null : q.str("weight").trim();
        n.status = q.integer("status", 1) == 2 ? 2 : 1;
        n.photos = new JSONArray();
        for (String url : urls) n.photos.put(Json.obj("url", url, "thumbnail", url));
    }

    /** "yyyy-MM-dd HH:mm:ss" (a bare date gets 00:00:00); now when empty; refused when not a date. */
    private static String shot(String s) {
        s = s.trim();
        if (s.isEmpty()) return Store.now();
        if (s.length() == 10) s += " 00:00:00";
        try {
            return LocalDateTime.parse(s, Store.TIME).format(Store.TIME);
        } catch (DateTimeParseException e) {
            throw Failure.badParam("日期格式不正确");
        }
    }

    /** What the child calls the user (the relation's nickname), else the user's name. */
    private static String nickname(Store store, Account a, int stid) {
        if (a == null) return "";
        Relation r = store.relation(a.uid, stid);
        return r != null && !r.nickname.isEmpty() ? r.nickname : a.name;
    }
}
