/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kindergarten: its introduction and contact record (school/modify; school/get is in
 * AccountCalls), the school search, and a parent's application to a class (gate/*).
 */
final class SchoolCalls {
    private SchoolCalls() {}

    /** Schools per school/listSchools page. */
    static final int SCHOOL_PAGE = 20;

    static void register(Routes routes) {
        routes.add("school/modify", SchoolCalls::modify)
              .add("school/listSchools", SchoolCalls::listSchools)
              // As in ClassCalls on issue 6's branch (but gate/revoke): one copy stays when both land.
              .add("student/exitClass", SchoolCalls::exitClass)
              .add("gate/create", SchoolCalls::createGate)
              .add("gate/getByStudent", SchoolCalls::getGate)
              .add("gate/revoke", SchoolCalls::revokeGate)
              .add("gate/pass", SchoolCalls::passGate);
    }

    /**
     * photos = JSON {category, text, images:[url]}: that introduction section, replaced or added
     * (images stored as {url, thumbnail}); without photos: name, tel, address, description, the
     * contact record. -> the school (see School.toJson). Directors of the school only.
     */
    static Object modify(Request q) {
        Account u = q.user();
        School s = q.store().schools.get(u.scid);
        if (u.role != Account.DIRECTOR || s == null) throw Failure.forbidden("只有园长可以修改幼儿园资料");
        JSONObject section = q.jsonObject("photos");
        if (section == null) {
            s.name = q.need("name", "请输入幼儿园名称");
            s.tel = q.str("tel").trim();
            s.address = q.str("address").trim();
            s.description = q.str("description").trim();
            return s.toJson(q.store(), q.baseUrl());
        }
        String category = section.optString("category").trim();
        if (category.isEmpty()) throw Failure.badParam("参数错误：category");
        JSONArray urls = section.optJSONArray("images");
        JSONArray images = new JSONArray();
        for (int i = 0; urls != null && i < urls.length(); i++) {
            images.put(Json.obj("url", urls.optString(i), "thumbnail", urls.optString(i)));
        }
        int at = 0;
        while (at < s.photos.length() && !category.equals(s.photos.optJSONObject(at).optString("category"))) at++;
        try {
            s.photos.put(at, Json.obj("category", category, "text", section.optString("text"), "images", images));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return s.toJson(q.store(), q.baseUrl());
    }

    /**
     * keyword (part of the name, may be empty), [province], [city], [county] (dids), page (1-based)
     * -> [{scid, name, address (districts and street)}] of the matching schools, SCHOOL_PAGE a page.
     */
    static Object listSchools(Request q) {
        Store store = q.store();
        String keyword = q.str("keyword").trim().toLowerCase();
        int province = q.integer("province", 0), city = q.integer("city", 0), county = q.integer("county", 0);
        int skip = (Math.max(1, q.integer("page", 1)) - 1) * SCHOOL_PAGE;
        JSONArray out = new JSONArray();
        for (School s : store.schools.values()) {
            if ((province > 0 && s.province != province) || (city > 0 && s.city != city)
                    || (county > 0 && s.county != county) || !s.name.toLowerCase().contains(keyword)) continue;
            if (skip-- > 0) continue;
            if (out.length() == SCHOOL_PAGE) break;
            String where = store.districtName(s.province) + store.districtName(s.city) + store.districtName(s.county);
            out.put(Json.obj("scid", s.scid, "name", s.name, "address", where + s.address));
        }
        return out;
    }

    // ---- leaving a class and gate/* (as in issue 6's ClassCalls) ----

    /** [stid] (else the current child) -> {stid}: the child leaves its class (its teacher, the director or its family). */
    static Object exitClass(Request q) {
        Account u = q.user();
        Store s = q.store();
        Student st = AccountCalls.student(q);
        if (st == null || st.cid == 0) throw Failure.notFound("宝宝还没有加入班级");
        Clazz c = s.classes.get(st.cid);
        boolean allowed = u.isStaff() ? s.classesOf(u).contains(c) : s.relation(u.uid, st.stid) != null;
        if (!allowed) throw Failure.forbidden("您不能让该宝宝退出班级");
        st.cid = 0;
        return Json.obj("stid", st.stid);
    }

    /** cid -> the request that the current child join that class. */
    static Object createGate(Request q) {
        Account u = q.user();
        Store s = q.store();
        Clazz c = s.classes.get(q.integer("cid", 0));
        if (c == null || c.stopped) throw Failure.notFound("班级不存在");
        Student st = s.currentChild(u);
        if (u.role != Account.PARENT || st == null) throw Failure.forbidden("请先添加宝宝");
        if (st.cid != 0) throw Failure.conflict("宝宝已经加入班级了");
        if (pending(s, st.stid) != null) throw Failure.conflict("已经提交过申请，请等待审核");
        Gate g = new Gate();
        g.gid = s.nextId("gate");
        g.stid = st.stid;
        g.cid = c.cid;
        g.uid = u.uid;
        g.created = Store.now();
        s.gates.add(g);
        countRequests(s, c);
        return gateJson(s, g);
    }

    /** -> the current child's latest request {cgid, status, name, created, school:{name}, class:{name}}; {} when none. */
    static Object getGate(Request q) {
        Store s = q.store();
        Student st = AccountCalls.student(q);
        Gate last = null;
        if (st != null) for (Gate g : s.gates) if (g.stid == st.stid) last = g;
        return last == null ? new JSONObject() : gateJson(s, last);
    }

    /**
     * -> {}: the current child's pending request is withdrawn; with none, error 0 and a notice
     * (KindergartenEditActivity revokes after leaving a class and goes on when error is 0).
     */
    static Object revokeGate(Request q) {
        Store s = q.store();
        Student st = AccountCalls.student(q);
        Gate g = st == null ? null : pending(s, st.stid);
        if (g == null) return Reply.notice("没有待审核的申请");
        s.gates.remove(g);
        countRequests(s, s.classes.get(g.cid));
        return new JSONObject();
    }

    /** cgid -> {}: the child joins the class; the other families of the class get a badge. */
    static Object passGate(Request q) {
        Store s = q.store();
        Gate g = toDecide(q);
        Student st = s.students.get(g.stid);
        if (st.cid != 0) throw Failure.conflict("该宝宝已经加入其他班级");
        for (Student mate : s.studentsOfClass(g.cid)) {
            for (Relation r : s.relationsOfStudent(mate.stid)) s.addClassHint(r.uid, 16, g.cid, 1);
        }
        st.cid = g.cid;
        g.status = Gate.PASSED;
        countRequests(s, s.classes.get(g.cid));
        return new JSONObject();
    }

    /** The pending request named by cgid, of a class the (staff) user deals with. */
    private static Gate toDecide(Request q) {
        int gid = q.integer("cgid", 0);
        for (Gate g : q.store().gates) {
            if (g.gid != gid) continue;
            if (!q.user().isStaff() || !q.store().classesOf(q.user()).contains(q.store().classes.get(g.cid))) {
                throw Failure.forbidden("只能审核自己班级的申请");
            }
            if (g.status != Gate.PENDING) throw Failure.conflict("该申请已处理");
            return g;
        }
        throw Failure.notFound("申请不存在");
    }

    private static Gate pending(Store s, int stid) {
        for (Gate g : s.gates) if (g.stid == stid && g.status == Gate.PENDING) return g;
        return null;
    }

    /** Staff's badge 128 of the class = its pending requests. */
    private static void countRequests(Store s, Clazz c) {
        int n = 0;
        for (Gate g : s.gates) if (g.cid == c.cid && g.status == Gate.PENDING) n++;
        for (Account a : s.staffOfSchool(c.scid)) {
            s.clearClassHint(a.uid, 128, c.cid);
            if (n > 0 && s.classesOf(a).contains(c)) s.addClassHint(a.uid, 128, c.cid, n);
        }
    }

    private static JSONObject gateJson(Store s, Gate g) {
        Student st = s.students.get(g.stid);
        Clazz c = s.classes.get(g.cid);
        School school = s.schools.get(c.scid);
        return Json.obj(
                "cgid", g.gid,
                "stid", g.stid,
                "status", g.status,
                "name", st.name,
                "created", g.created,
                "class", Json.obj("cid", c.cid, "name", c.name),
                "school", Json.obj("scid", school.scid, "name", school.name));
    }
}
