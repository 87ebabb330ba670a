/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notices and class albums (bulletin/*, album/*): issue 8. No call sends a class: class notices
 * and albums are those of the caller's current class, school notices those of their school.
 * Only the author may modify or remove a notice or an album. Publishing raises the badges of
 * user/listHints (2 notices, 1 albums) for the others concerned; listing clears the caller's.
 */
final class NoticeCalls {
    private NoticeCalls() {}

    static final int NOTICE_PAGE = 10;
    static final int ALBUM_PAGE = 10;
    static final int COMMENT_PAGE = 10;

    static void register(Routes r) {
        r.add("bulletin/listBulletins", NoticeCalls::listBulletins)
         .add("bulletin/publish", NoticeCalls::publishBulletin)
         .add("bulletin/get", NoticeCalls::getBulletin)
         .add("bulletin/modify", NoticeCalls::modifyBulletin)
         .add("bulletin/remove", NoticeCalls::removeBulletin)
         .add("album/listAlbums", NoticeCalls::listAlbums)
         .add("album/publish", NoticeCalls::publishAlbum)
         .add("album/modify", NoticeCalls::modifyAlbum)
         .add("album/get", NoticeCalls::getAlbum)
         .add("album/favour", NoticeCalls::favour)
         .add("album/comment", NoticeCalls::comment)
         .add("album/listComments", NoticeCalls::listComments)
         .add("album/remove", NoticeCalls::removeAlbum);
    }

    // ---- notices ----

    /**
     * page (1-based), forSchool 1/0 -> [{bid, title, nickname, content, created, read, [url],
     * studentRead, studentTotal}], newest first; studentRead counts children with a relative who opened it.
     */
    static Object listBulletins(Request q) {
        Account u = q.user();
        Store s = q.store();
        boolean forSchool = q.bool("forSchool", false);
        School school = forSchool ? s.currentSchool(u) : null;
        if (forSchool && school == null) throw Failure.notFound("您还没有加入幼儿园");
        Clazz c = forSchool ? null : currentClass(q);
        int scid = forSchool ? school.scid : c.scid;
        int cid = forSchool ? 0 : c.cid;
        if (forSchool) s.clearSchoolHint(u.uid, 2, scid);
        else s.clearClassHint(u.uid, 2, cid);

        List<Student> students = new ArrayList<>();
        for (Clazz k : s.classesOfSchool(scid)) if (cid == 0 || k.cid == cid) students.addAll(s.studentsOfClass(k.cid));
        List<Bulletin> all = Store.filter(new ArrayList<>(s.bulletins.values()), b -> b.scid == scid && b.cid == cid);
        Collections.reverse(all);
        JSONArray out = new JSONArray();
        for (Bulletin b : page(all, q.integer("page", 1), NOTICE_PAGE)) {
            int read = 0;
            for (Student st : students) {
                if (s.relationsOfStudent(st.stid).stream().anyMatch(rel -> b.readers.contains(rel.uid))) read++;
            }
            out.put(Json.obj("bid", b.bid, "title", b.title, "nickname", nickname(s, b.uid), "content", b.content,
                    "created", b.created, "read", b.readers.contains(u.uid), "url", b.url,
                    "studentRead", read, "studentTotal", students.size()));
        }
        return out;
    }

    /** forSchool 1 (directors) / 0 (the current class), title, content, images[] (urls, at most 9) -> {bid}. */
    static Object publishBulletin(Request q) {
        Account u = q.user();
        Store s = q.store();
        Bulletin b = new Bulletin();
        if (q.bool("forSchool", false)) {
            if (u.role != Account.DIRECTOR || u.scid == 0) throw Failure.forbidden("只有园长可以发布园公告");
            b.scid = u.scid;
        } else {
            if (!u.isStaff()) throw Failure.forbidden("只有老师和园长可以发布班级公告");
            Clazz c = currentClass(q);
            b.scid = c.scid;
            b.cid = c.cid;
        }
        write(q, b);
        b.bid = s.nextId("bid");
        b.uid = u.uid;
        b.created = Store.now();
        b.readers.add(u.uid);
        s.bulletins.put(b.bid, b);
        for (int uid : concerned(s, b.scid, b.cid)) {
            if (uid == u.uid) continue;
            if (b.cid > 0) s.addClassHint(uid, 2, b.cid, 1);
            else s.addSchoolHint(uid, 2, b.scid, 1);
        }
        return Json.obj("bid", b.bid);
    }

    /** bid -> {bid, title, content, created, cid (0 = school), nickname, images, [url]}, exts {allowModify}; marks it read. */
    static Object getBulletin(Request q) {
        Account u = q.user();
        Bulletin b = bulletin(q);
        b.readers.add(u.uid);
        return Reply.of(Json.obj("bid", b.bid, "title", b.title, "content", b.content, "created", b.created,
                "cid", b.cid, "nickname", nickname(q.store(), b.uid), "images", Json.copy(b.images), "url", b.url))
                .ext("allowModify", b.uid == u.uid);
    }

    /** bid, title, content, images[] (none = all removed) -> {bid}: the author rewrites it. */
    static Object modifyBulletin(Request q) {
        Bulletin b = bulletin(q);
        if (b.uid != q.user().uid) throw Failure.forbidden("只能修改自己发布的公告");
        write(q, b);
        return Json.obj("bid", b.bid);
    }

    /** bid -> {}: the author removes it. */
    static Object removeBulletin(Request q) {
        Bulletin b = bulletin(q);
        if (b.uid != q.user().uid) throw Failure.forbidden("只能删除自己发布的公告");
        q.store().bulletins.remove(b.bid);
        return new JSONObject();
    }

    private static void write(Request q, Bulletin b) {
        String title = q.need("title", "请输入公告标题");
        String content = q.need("content", "请输入公告内容");
        List<String> images = q.list("images");
        if (images.size() > 9) throw Failure.badParam("最多只能添加9张图片");
        b.title = title;
        b.content = content;
        b.images = photos(images);
    }

    private static Bulletin bulletin(Request q) {
        Bulletin b = q.store().bulletins.get(q.integer("bid", 0));
        if (b == null) throw Failure.notFound("公告不存在或已被删除");
        if (!sees(q, b.scid, b.cid)) throw Failure.forbidden("您不能查看该公告");
        return b;
    }

    // ---- albums ----

    /**
     * index, lastPaid (0, 0 from the start; then as the last exts said) -> [album] of the current
     * class, newest first, exts {displayMore, index, lastPaid}.
     */
    static Object listAlbums(Request q) {
        Account u = q.user();
        Store s = q.store();
        Clazz c = currentClass(q);
        s.clearClassHint(u.uid, 1, c.cid);
        int lastPaid = q.integer("lastPaid", 0);
        List<Album> all = Store.filter(new ArrayList<>(s.albums.values()),
                a -> a.cid == c.cid && (lastPaid <= 0 || a.paid < lastPaid));
        Collections.reverse(all);
        JSONArray out = new JSONArray();
        int last = lastPaid;
        for (Album a : page(all, 1, ALBUM_PAGE)) {
            out.put(albumJson(s, a));
            last = a.paid;
        }
        return Reply.of(out).ext("displayMore", all.size() > ALBUM_PAGE)
                .ext("index", Math.max(0, q.integer("index", 0)) + out.length()).ext("lastPaid", last);
    }

    /** description, photos[] (urls, 1 to 30) -> the album, in the staff member's current class. */
    static Object publishAlbum(Request q) {
        Account u = q.user();
        Store s = q.store();
        if (!u.isStaff()) throw Failure.forbidden("只有老师和园长可以发布相册");
        Clazz c = currentClass(q);
        Album a = new Album();
        write(q, a);
        a.paid = s.nextId("paid");
        a.scid = c.scid;
        a.cid = c.cid;
        a.uid = u.uid;
        a.created = Store.now();
        s.albums.put(a.paid, a);
        for (int uid : concerned(s, c.scid, c.cid)) if (uid != u.uid) s.addClassHint(uid, 1, c.cid, 1);
        return albumJson(s, a);
    }

    /** paid, description, photos[] -> the album: the author rewrites it. */
    static Object modifyAlbum(Request q) {
        Album a = album(q);
        if (a.uid != q.user().uid) throw Failure.forbidden("只能修改自己发布的相册");
        write(q, a);
        return albumJson(q.store(), a);
    }

    /** paid -> {paid, description, nickname, avatar, created, photos, favourCount, commentCount}, exts {allowModify, allowFavour}. */
    static Object getAlbum(Request q) {
        Account u = q.user();
        Album a = album(q);
        return Reply.of(albumJson(q.store(), a)).ext("allowModify", a.uid == u.uid)
                .ext("allowFavour", !a.favours.contains(u.uid));
    }

    /** paid -> {count}: one like per user. */
    static Object favour(Request q) {
        Album a = album(q);
        if (!a.favours.add(q.user().uid)) throw Failure.conflict("您已经喜欢过了");
        return Json.obj("count", a.favours.size());
    }

    /** paid, content -> {count}. */
    static Object comment(Request q) {
        Album a = album(q);
        String content = q.need("content", "请输入评论内容");
        a.comments.add(Json.obj("uid", q.user().uid, "content", content, "created", Store.now()));
        return Json.obj("count", a.comments.size());
    }

    /** paid, page (1-based) -> [{uid, content, nickname, avatar, created}], newest first. */
    static Object listComments(Request q) {
        Album a = album(q);
        Store s = q.store();
        List<JSONObject> all = new ArrayList<>(a.comments);
        Collections.reverse(all);
        JSONArray out = new JSONArray();
        for (JSONObject c : page(all, q.integer("page", 1), COMMENT_PAGE)) {
            int uid = c.optInt("uid");
            out.put(Json.obj("uid", uid, "content", c.optString("content"), "nickname", nickname(s, uid),
                    "avatar", avatar(s, uid), "created", c.optString("created")));
        }
        return out;
    }

    /** paid -> {}: the author removes it. */
    static Object removeAlbum(Request q) {
        Album a = album(q);
        if (a.uid != q.user().uid) throw Failure.forbidden("只能删除自己发布的相册");
        q.store().albums.remove(a.paid);
        return new JSONObject();
    }

    private static void write(Request q, Album a) {
        List<String> photos = q.list("photos");
        if (photos.isEmpty()) throw Failure.badParam("请至少添加一张照片");
        if (photos.size() > 30) throw Failure.badParam("最多只能添加30张照片");
        a.description = q.str("description").trim();
        a.photos = photos(photos);
    }

    private static Album album(Request q) {
        Album a = q.store().albums.get(q.integer("paid", 0));
        if (a == null) throw Failure.notFound("相册不存在或已被删除");
        if (!sees(q, a.scid, a.cid)) throw Failure.forbidden("您不能查看该相册");
        return a;
    }

    private static JSONObject albumJson(Store s, Album a) {
        return Json.obj("paid", a.paid, "description", a.description, "nickname", nickname(s, a.uid),
                "avatar", avatar(s, a.uid), "created", a.created, "photos", Json.copy(a.photos),
                "favourCount", a.favours.size(), "commentCount", a.comments.size());
    }

    // ---- helpers ----

    private static Clazz currentClass(Request q) {
        Clazz c = q.store().currentClass(q.user());
        if (c == null) throw Failure.notFound("您还没有班级");
        return c;
    }

    /** Whether the caller belongs to that class (cid > 0) or school (cid 0). */
    private static boolean sees(Request q, int scid, int cid) {
        Account u = q.user();
        if (cid > 0) return q.store().classesOf(u).stream().anyMatch(c -> c.cid == cid);
        School school = q.store().currentSchool(u);
        return school != null && school.scid == scid;
    }

    /** Who a class's (cid > 0) news concerns: its teachers, the school's directors and the children's relatives; a school's: its staff. */
    private static Set<Integer> concerned(Store s, int scid, int cid) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Account a : s.staffOfSchool(scid)) {
            if (cid == 0 || a.role == Account.DIRECTOR || s.classes.get(cid).teachers.contains(a.uid)) out.add(a.uid);
        }
        if (cid > 0) for (Student st : s.studentsOfClass(cid)) for (Relation r : s.relationsOfStudent(st.stid)) out.add(r.uid);
        return out;
    }

    /** Uploaded image urls -> [{url, thumbnail}] (an upload's thumbnail is the same file). */
    private static JSONArray photos(List<String> urls) {
        JSONArray out = new JSONArray();
        for (String url : urls) out.put(Json.obj("url", url, "thumbnail", url));
        return out;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(1, page) - 1) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static String nickname(Store s, int uid) {
        Account a = s.accounts.get(uid);
        return a == null ? "" : a.nickname;
    }

    private static String avatar(Store s, int uid) {
        Account a = s.accounts.get(uid);
        return a == null ? "" : a.avatar;
    }
}
