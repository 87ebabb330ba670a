/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Staff homes and the class tab: the class chooser, class members, join requests (gate/*) and
 * the teacher's invite share. The badge counts these calls keep: 128 (staff) = the class's
 * pending join requests, 16 (parents) = classmates who joined since the parent last opened the
 * class members.
 */
final class ClassCalls {
    private ClassCalls() {}

    static void register(Routes routes) {
        routes.add("clasx/changeClass", ClassCalls::changeClass)
              .add("student/listClassStudents", ClassCalls::listClassStudents)
              .add("student/exitClass", ClassCalls::exitClass)
              .add("gate/create", ClassCalls::createGate)
              .add("gate/getByStudent", ClassCalls::getGate)
              .add("gate/revoke", ClassCalls::revokeGate)
              .add("gate/listClassGates", ClassCalls::listClassGates)
              .add("gate/pass", ClassCalls::passGate)
              .add("gate/reject", ClassCalls::rejectGate)
              .add("client/share", ClassCalls::share);
    }

    /** cid -> the class, now the user's current class. */
    static Object changeClass(Request q) {
        Account u = q.user();
        Clazz c = mine(q, q.integer("cid", 0));
        if (u.isStaff()) {
            u.currentCid = c.cid;
        } else {
            for (Student st : q.store().childrenOf(u.uid)) if (st.cid == c.cid) u.currentStid = st.stid;
        }
        return c.toJson(q.store());
    }

    /**
     * [needParents=1] -> [{stid, name, avatar, gender, [parents:[{uid, name, title, mobile}]]}] of the
     * current class; a parent's new-classmate badge (16) clears.
     */
    static Object listClassStudents(Request q) {
        Account u = q.user();
        Store s = q.store();
        Clazz c = current(q);
        boolean parents = q.integer("needParents", 0) == 1 && u.isStaff();
        JSONArray out = new JSONArray();
        for (Student st : s.studentsOfClass(c.cid)) {
            JSONObject o = Json.obj("stid", st.stid, "name", st.name, "avatar", st.avatar, "gender", st.gender);
            if (parents) {
                JSONArray list = new JSONArray();
                for (Relation r : s.relationsOfStudent(st.stid)) {
                    Account a = s.accounts.get(r.uid);
                    list.put(Json.obj("uid", r.uid, "name", a.name, "title", r.title, "mobile", a.mobile));
                }
                Json.put(o, "parents", list);
            }
            out.put(o);
        }
        s.clearClassHint(u.uid, 16, c.cid);
        return out;
    }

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

    /** -> {}: the current child's pending request is withdrawn. */
    static Object revokeGate(Request q) {
        Store s = q.store();
        Student st = AccountCalls.student(q);
        Gate g = st == null ? null : pending(s, st.stid);
        if (g == null) throw Failure.notFound("没有待审核的申请");
        s.gates.remove(g);
        countRequests(s, s.classes.get(g.cid));
        return new JSONObject();
    }

    /** -> [request] of the user's current class, newest first. */
    static Object listClassGates(Request q) {
        Store s = q.store();
        Clazz c = current(q);
        if (!q.user().isStaff()) throw Failure.forbidden("只有老师可以审核申请");
        JSONArray out = new JSONArray();
        for (int i = s.gates.size() - 1; i >= 0; i--) {
            if (s.gates.get(i).cid == c.cid) out.put(gateJson(s, s.gates.get(i)));
        }
        return out;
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

    /** cgid -> {}: the request is turned down. */
    static Object rejectGate(Request q) {
        Gate g = toDecide(q);
        g.status = Gate.REJECTED;
        countRequests(q.store(), q.store().classes.get(g.cid));
        return new JSONObject();
    }

    /** (no token) -> {teacher_to_parent:{weixin:{title, content, url}}}: the invite a teacher shares with parents. */
    static Object share(Request q) {
        return Json.obj("teacher_to_parent", Json.obj("weixin", Json.obj(
                "title", "邀请您加入花朵幼儿园",
                "content", "老师邀请您使用花朵幼儿园：查看班级通知、相册和宝宝的成长记录。注册后搜索幼儿园，申请加入宝宝的班级。",
                "url", q.baseUrl() + "/")));
    }

    // ---- helpers ----

    /** The user's current class; refused when none. */
    private static Clazz current(Request q) {
        Clazz c = q.store().currentClass(q.user());
        if (c == null) throw Failure.notFound("您还没有班级");
        return c;
    }

    /** One of the classes the user deals with; refused otherwise. */
    private static Clazz mine(Request q, int cid) {
        Clazz c = q.store().classes.get(cid);
        if (c == null || !q.store().classesOf(q.user()).contains(c)) throw Failure.notFound("班级不存在");
        return c;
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
