/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The personal tab (issue 11): the user's profile and notification switches, the staff's
 * "parents only receive teachers' messages" flags, a child's details, leaving a class, a child
 * removed from the family, and the older screens' join requests.
 * <pre>
 * user/modify           name, nickname, [gender] -> the user
 * user/setNotify        notify {"1":bool,"2":bool} (true = on) -> {banNotify}
 * school/setActionFlag  flag {"1":bool} -> {actionFlag} (director)
 * clasx/setActionFlag   cid, flag {"1":bool} -> the class (its teacher or the director)
 * student/modify        stid, name, birthday yyyy-MM-dd, gender 1/2 -> the child (its admin guardian)
 * student/changeAvatar  avatar, [stid] -> the child
 * student/exitClass     [stid] -> {stid}
 * relation/unbind       [uid], stid -> {}
 * gate/listClassGates   -> [{cgid, stid, status, name, created}] of the current class
 * gate/pass, gate/reject  cgid -> {}
 * </pre>
 * student/changeAvatar (GrowCalls), student/exitClass and gate/* (ClassCalls) and relation/unbind
 * (FamilyCalls) are written on other branches as well: keep one of each when merging.
 */
final class PersonalCalls {
    private PersonalCalls() {}

    static void register(Routes routes) {
        routes.add("user/modify", PersonalCalls::modifyUser)
              .add("user/setNotify", PersonalCalls::setNotify)
              .add("school/setActionFlag", PersonalCalls::setSchoolFlag)
              .add("clasx/setActionFlag", PersonalCalls::setClassFlag)
              .add("student/modify", PersonalCalls::modifyStudent)
              .add("student/changeAvatar", PersonalCalls::changeAvatar)
              .add("student/exitClass", PersonalCalls::exitClass)
              .add("relation/unbind", PersonalCalls::unbind)
              .add("gate/listClassGates", PersonalCalls::listClassGates)
              .add("gate/pass", PersonalCalls::passGate)
              .add("gate/reject", PersonalCalls::rejectGate);
    }

    static Object modifyUser(Request q) {
        Account u = q.user();
        String name = q.need("name", "请输入姓名");
        int gender = q.integer("gender", u.gender);
        if (gender != 0 && gender != 1 && gender != 2) throw Failure.badParam("性别不正确");
        u.name = name;
        u.nickname = q.str("nickname").trim();
        u.gender = gender;
        return u.toJson();
    }

    static Object setNotify(Request q) {
        Account u = q.user();
        JSONObject notify = q.jsonObject("notify");
        if (notify == null) throw Failure.badParam("参数错误：notify");
        for (String kind : new String[] {"1", "2"}) {
            if (!notify.has(kind)) continue;
            if (notify.optBoolean(kind, true)) u.banNotify.remove(kind);
            else u.banNotify.add(kind);
        }
        return Json.obj("banNotify", Json.arr(u.banNotify));
    }

    static Object setSchoolFlag(Request q) {
        Account u = q.user();
        School s = q.store().schools.get(u.scid);
        if (u.role != Account.DIRECTOR || s == null) throw Failure.forbidden("只有园长可以设置");
        s.actionFlag = flag(q);
        return Json.obj("actionFlag", new JSONArray().put(s.actionFlag ? 1 : 0));
    }

    static Object setClassFlag(Request q) {
        Account u = q.user();
        Clazz c = q.store().classes.get(q.integer("cid", 0));
        if (c == null || c.stopped) throw Failure.notFound("班级不存在");
        if (!u.isStaff() || !q.store().classesOf(u).contains(c)) throw Failure.forbidden("只能设置自己的班级");
        c.actionFlag = flag(q);
        return c.toJson(q.store());
    }

    static Object modifyStudent(Request q) {
        Student st = guarded(q);
        String name = q.need("name", "请输入宝宝的姓名");
        String birthday = q.need("birthday", "请选择宝宝的生日");
        try {
            if (LocalDate.parse(birthday, Store.DATE).isAfter(LocalDate.now())) {
                throw Failure.badParam("宝宝的生日不能晚于今天");
            }
        } catch (DateTimeParseException e) {
            throw Failure.badParam("请选择宝宝的生日");
        }
        int gender = q.integer("gender", 0);
        if (gender != 1 && gender != 2) throw Failure.badParam("请选择宝宝的性别");
        st.name = name;
        st.birthday = birthday;
        st.gender = gender;
        return st.toJson(q.store(), q.user());
    }

    static Object changeAvatar(Request q) {
        Student st = AccountCalls.student(q);
        if (st == null || q.store().relation(q.user().uid, st.stid) == null) throw Failure.forbidden("您不是该宝宝的亲人");
        st.avatar = q.need("avatar", "请上传头像");
        return st.toJson(q.store(), q.user());
    }

    /** The child leaves its class: asked by its family, its teacher or the director. */
    static Object exitClass(Request q) {
        Account u = q.user();
        Store s = q.store();
        Student st = AccountCalls.student(q);
        if (st == null || st.cid == 0) throw Failure.notFound("宝宝还没有加入班级");
        boolean allowed = u.isStaff() ? s.classesOf(u).contains(s.classes.get(st.cid)) : s.relation(u.uid, st.stid) != null;
        if (!allowed) throw Failure.forbidden("您不能让该宝宝退出班级");
        st.cid = 0;
        return Json.obj("stid", st.stid);
    }

    /** A user leaves a child's family, or the admin guardian removes a relative; a child left with no family is gone. */
    static Object unbind(Request q) {
        Account u = q.user();
        Store s = q.store();
        int uid = q.integer("uid", u.uid);
        int stid = q.integer("stid", 0);
        Relation r = s.relation(uid, stid);
        if (r == null) throw Failure.notFound("该亲人不存在");
        Relation mine = s.relation(u.uid, stid);
        if (uid != u.uid && (mine == null || mine.role != Relation.ADMIN)) throw Failure.forbidden("只有宝宝的管理员可以移除亲人");
        s.relations.remove(r);
        if (s.relationsOfStudent(stid).isEmpty()) s.students.remove(stid);
        return new JSONObject();
    }

    static Object listClassGates(Request q) {
        Store s = q.store();
        Clazz c = s.currentClass(q.user());
        if (!q.user().isStaff() || c == null) throw Failure.forbidden("只有老师可以审核申请");
        JSONArray out = new JSONArray();
        for (int i = s.gates.size() - 1; i >= 0; i--) {
            Gate g = s.gates.get(i);
            if (g.cid != c.cid) continue;
            out.put(Json.obj("cgid", g.gid, "stid", g.stid, "status", g.status,
                    "name", s.students.get(g.stid).name, "created", g.created));
        }
        return out;
    }

    static Object passGate(Request q) {
        Gate g = toDecide(q);
        Student st = q.store().students.get(g.stid);
        if (st.cid != 0) throw Failure.conflict("该宝宝已经加入其他班级");
        st.cid = g.cid;
        g.status = Gate.PASSED;
        return new JSONObject();
    }

    static Object rejectGate(Request q) {
        toDecide(q).status = Gate.REJECTED;
        return new JSONObject();
    }

    // ---- helpers ----

    /** flag {"1":bool}: the "parents only receive teachers' messages" switch. */
    private static boolean flag(Request q) {
        JSONObject flag = q.jsonObject("flag");
        if (flag == null || !flag.has("1")) throw Failure.badParam("参数错误：flag");
        return flag.optBoolean("1");
    }

    /** The child named by stid, of which the user is the admin guardian. */
    private static Student guarded(Request q) {
        Student st = AccountCalls.student(q);
        Relation r = st == null ? null : q.store().relation(q.user().uid, st.stid);
        if (r == null || r.role != Relation.ADMIN) throw Failure.forbidden("只有宝宝的管理员可以修改");
        return st;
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
}
