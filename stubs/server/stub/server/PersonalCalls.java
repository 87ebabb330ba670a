/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The personal tab (issue 11): the user's profile and notification switches, the staff's
 * "parents only receive teachers' messages" flags and a child's details.
 * <pre>
 * user/modify           name, nickname, [gender] -> the user
 * user/setNotify        notify {"1":bool,"2":bool} (true = on) -> {banNotify}
 * school/setActionFlag  flag {"1":bool} -> {actionFlag} (director)
 * clasx/setActionFlag   cid, flag {"1":bool} -> the class (its teacher or the director)
 * student/modify        stid, name, birthday yyyy-MM-dd, gender 1/2 -> the child (its admin guardian)
 * </pre>
 * Its screens also use student/changeAvatar (GrowCalls), student/exitClass and gate/* (ClassCalls)
 * and relation/unbind (FamilyCalls).
 */
final class PersonalCalls {
    private PersonalCalls() {}

    static void register(Routes routes) {
        routes.add("user/modify", PersonalCalls::modifyUser)
              .add("user/setNotify", PersonalCalls::setNotify)
              .add("school/setActionFlag", PersonalCalls::setSchoolFlag)
              .add("clasx/setActionFlag", PersonalCalls::setClassFlag)
              .add("student/modify", PersonalCalls::modifyStudent);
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
        String birthday = AccountCalls.birthday(q);
        int gender = AccountCalls.gender(q);
        st.name = name;
        st.birthday = birthday;
        st.gender = gender;
        return st.toJson(q.store(), q.user());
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
}
