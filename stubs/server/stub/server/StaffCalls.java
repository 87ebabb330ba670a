/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A director's staff and classes (user/recruit, user/dismiss, clasx/create, clasx/modify, clasx/stop...): issue 7. */
final class StaffCalls {
    private StaffCalls() {}

    static void register(Routes routes) {
        routes.add("user/recruit", StaffCalls::recruit)
              .add("user/listManagers", StaffCalls::listManagers)
              .add("user/dismiss", StaffCalls::dismiss)
              .add("user/listTeachers", StaffCalls::listTeachers)
              .add("clasx/listGrades", StaffCalls::listGrades)
              .add("clasx/create", StaffCalls::createClass)
              .add("clasx/modify", StaffCalls::modifyClass)
              .add("clasx/authTeachers", StaffCalls::authTeachers)
              .add("clasx/stop", StaffCalls::stopClass);
    }

    /**
     * mobile, name, role (8 teacher, 4 director) -> {uid, exist}: the phone becomes staff of the
     * director's school (a dismissed staff account is taken back). A new account has no usable
     * password until it is set through user/resetPasswd with an SMS code ("forgot password").
     */
    static Object recruit(Request q) {
        Account director = director(q);
        int role = q.integer("role", Account.TEACHER);
        if (role != Account.TEACHER && role != Account.DIRECTOR) throw Failure.badParam("角色不正确");
        String mobile = AccountCalls.mobile(q);
        String name = q.need("name", "请输入姓名").trim();
        Store store = q.store();
        Account a = store.accountByMobile(mobile);
        if (a != null) {
            if (a.scid == director.scid && a.isStaff()) return Json.obj("uid", a.uid, "exist", true);
            if (!a.isStaff() || a.scid != 0) throw Failure.conflict("该手机号已被其他账号使用");
            a.role = role;
        } else {
            a = store.newAccount(role, mobile, store.randomCode(16, "abcdefghijklmnopqrstuvwxyz0123456789"), name, 0);
        }
        a.scid = director.scid;
        return Json.obj("uid", a.uid, "exist", false);
    }

    /** -> {"4": [directors], "8": [teachers]} of the user's school (user/get items); both keys always. */
    static Object listManagers(Request q) {
        School school = q.store().currentSchool(q.user());
        JSONArray leaders = new JSONArray(), teachers = new JSONArray();
        if (school != null) {
            for (Account a : q.store().staffOfSchool(school.scid)) {
                (a.role == Account.DIRECTOR ? leaders : teachers).put(a.toJson());
            }
        }
        return Json.obj("4", leaders, "8", teachers);
    }

    /** uid -> {}: the member leaves the school and its classes; their logins end. */
    static Object dismiss(Request q) {
        Account director = director(q);
        Account a = q.store().accounts.get(q.integer("uid", 0));
        if (a == null || !a.isStaff() || a.scid != director.scid) throw Failure.notFound("该教职工不存在");
        if (a.uid == director.uid) throw Failure.forbidden("不能删除自己");
        for (Clazz c : q.store().classes.values()) c.teachers.remove(Integer.valueOf(a.uid));
        a.scid = 0;
        a.currentCid = 0;
        q.store().endSessionsOf(a.uid);
        return new JSONObject();
    }

    /** cids[] -> {"<cid>": [teachers (user/get items)]}, one entry per cid sent (empty for an unknown one). */
    static Object listTeachers(Request q) {
        Account u = q.user();
        JSONObject out = new JSONObject();
        for (String cid : q.list("cids")) {
            JSONArray teachers = new JSONArray();
            Clazz c = q.store().classes.get(toInt(cid));
            if (c != null && c.scid == u.scid) {
                for (int uid : c.teachers) teachers.put(q.store().accounts.get(uid).toJson());
            }
            Json.put(out, cid.trim(), teachers);
        }
        return out;
    }

    /** -> [{cgid, cgName}] */
    static Object listGrades(Request q) {
        return Json.copy(q.store().grades);
    }

    /** cgid, name, [uids[]] -> {cid}: a new class of the director's school. */
    static Object createClass(Request q) {
        Account director = director(q);
        Store store = q.store();
        int cgid = q.integer("cgid", 0);
        if (store.gradeName(cgid).isEmpty()) throw Failure.badParam("请选择年级");
        Clazz c = new Clazz();
        c.name = q.need("name", "请输入班级名称");
        c.cgid = cgid;
        c.scid = director.scid;
        setTeachers(q, director, c);
        c.cid = store.nextId("cid");
        c.created = Store.now();
        store.classes.put(c.cid, c);
        return Json.obj("cid", c.cid);
    }

    /** cid, name -> {}: the class is renamed. */
    static Object modifyClass(Request q) {
        Account director = director(q);
        Clazz c = schoolClass(q, director);
        c.name = q.need("name", "请输入班级名称");
        return new JSONObject();
    }

    /** cid, [uids[]] -> {}: the class's teachers become exactly those sent. */
    static Object authTeachers(Request q) {
        Account director = director(q);
        setTeachers(q, director, schoolClass(q, director));
        return new JSONObject();
    }

    /** cid -> {}: the class is closed and leaves every list. */
    static Object stopClass(Request q) {
        Account director = director(q);
        schoolClass(q, director).stopped = true;
        return new JSONObject();
    }

    // ---- helpers ----

    private static Account director(Request q) {
        Account a = q.user();
        if (a.role != Account.DIRECTOR || a.scid == 0) throw Failure.forbidden("只有园长可以管理教职工和班级");
        return a;
    }

    private static Clazz schoolClass(Request q, Account director) {
        Clazz c = q.store().classes.get(q.integer("cid", 0));
        if (c == null || c.stopped || c.scid != director.scid) throw Failure.notFound("班级不存在");
        return c;
    }

    /** The uids[] sent, each a staff member of the director's school, replace the class's teachers. */
    private static void setTeachers(Request q, Account director, Clazz c) {
        List<Integer> uids = new ArrayList<>();
        for (String uid : q.list("uids")) {
            Account a = q.store().accounts.get(toInt(uid));
            if (a == null || !a.isStaff() || a.scid != director.scid) throw Failure.badParam("教师不存在");
            if (!uids.contains(a.uid)) uids.add(a.uid);
        }
        c.teachers.clear();
        c.teachers.addAll(uids);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw Failure.badParam("参数错误");
        }
    }
}
