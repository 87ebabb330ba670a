/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A child's family (relation/*, user/invite, user/getFamily): issue 5. A child has one admin
 * guardian (Relation.ADMIN), who edits and removes the other relatives; making another relative
 * admin hands the role over.
 */
final class FamilyCalls {
    private FamilyCalls() {}

    static void register(Routes routes) {
        routes.add("relation/get", FamilyCalls::getRelation)
              .add("relation/listUsers", FamilyCalls::listUsers)
              .add("relation/modify", FamilyCalls::modify)
              .add("relation/unbind", FamilyCalls::unbind)
              .add("user/invite", FamilyCalls::invite)
              .add("user/getFamily", FamilyCalls::getFamily);
    }

    /**
     * [uid], [stid] -> {uid, stid, role (1 admin, 2 relative), title, nickname, ...}; no "data" when
     * not tied. The user asking for their own tie opens the child's page: a visit (visitNum, visited).
     */
    static Object getRelation(Request q) {
        Account u = q.user();
        int uid = q.integer("uid", u.uid);
        int stid = q.integer("stid", 0);
        if (stid <= 0) {
            Student st = q.store().currentChild(u);
            stid = st == null ? 0 : st.stid;
        }
        Relation r = q.store().relation(uid, stid);
        if (r == null) return Reply.empty();
        if (uid == u.uid) {
            r.visitNum++;
            r.visited = Store.now();
        }
        return r.toJson(q.store());
    }

    /** [stid] -> [relation] of the (current) child, in the order they joined; only for its relatives. */
    static Object listUsers(Request q) {
        Student st = AccountCalls.student(q);
        if (st == null) throw Failure.notFound("请先添加宝宝");
        mine(q, st.stid, false);
        JSONArray out = new JSONArray();
        for (Relation r : q.store().relationsOfStudent(st.stid)) out.put(r.toJson(q.store()));
        return out;
    }

    /** uid, stid, title, nickname, role (1/2) -> the relation; by the admin guardian. */
    static Object modify(Request q) {
        Relation t = target(q);
        Relation me = mine(q, t.stid, true);
        int role = q.integer("role", t.role);
        if (role != Relation.ADMIN && role != Relation.MEMBER) throw Failure.badParam("权限不正确");
        if (t == me && role != Relation.ADMIN) throw Failure.badParam("宝宝需要一位管理员，请把其他亲人设为管理员");
        t.title = q.need("title", "请输入孩子对您的称谓");
        t.nickname = q.need("nickname", "请输入昵称");
        t.role = role;
        if (t != me && role == Relation.ADMIN) me.role = Relation.MEMBER;
        return t.toJson(q.store());
    }

    /**
     * uid, stid -> {}: the user leaves the child's family (themself, or anyone by the admin). When
     * the admin leaves, the relative who joined first becomes admin.
     */
    static Object unbind(Request q) {
        Relation t = target(q);
        mine(q, t.stid, t.uid != q.user().uid);
        Store store = q.store();
        store.relations.remove(t);
        List<Relation> left = store.relationsOfStudent(t.stid);
        if (t.role == Relation.ADMIN && !left.isEmpty()) left.get(0).role = Relation.ADMIN;
        return new JSONObject();
    }

    /** mobile, type (1) -> {mobile}: the current child's invite (student/code) goes to that phone by SMS. */
    static Object invite(Request q) {
        String mobile = AccountCalls.mobile(q);
        JSONObject code = (JSONObject) AccountCalls.inviteCode(q);
        Store store = q.store();
        Account a = store.accountByMobile(mobile);
        if (a != null && store.relation(a.uid, code.optInt("stid")) != null) throw Failure.conflict("对方已经是宝宝的亲人了");
        System.out.println("[sms] " + mobile + " -> " + code.optJSONObject("sms").optString("content"));
        store.smsSent.put(mobile, code.optString("code"));
        return Json.obj("mobile", mobile);
    }

    /**
     * -> {users:[{uid, avatar, name, relation}], students:[{stid, avatar, name}]}, exts
     * {allowBuildFamily}: the user's children and everyone tied to them (relation = their title).
     */
    static Object getFamily(Request q) {
        Account u = q.user();
        Store store = q.store();
        JSONArray users = new JSONArray(), students = new JSONArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Student st : store.childrenOf(u.uid)) {
            students.put(Json.obj("stid", st.stid, "avatar", st.avatar, "name", st.name));
            for (Relation r : store.relationsOfStudent(st.stid)) {
                Account a = store.accounts.get(r.uid);
                if (a != null && seen.add(a.uid)) {
                    users.put(Json.obj("uid", a.uid, "avatar", a.avatar, "name", a.name, "relation", r.title));
                }
            }
        }
        return Reply.of(Json.obj("users", users, "students", students))
                .ext("allowBuildFamily", u.role == Account.PARENT);
    }

    // ---- helpers ----

    /** The caller's tie to the child; refused when none, or when {@code admin} and it is not the admin's. */
    private static Relation mine(Request q, int stid, boolean admin) {
        Relation r = q.store().relation(q.user().uid, stid);
        if (r == null) throw Failure.forbidden("您不是该宝宝的亲人");
        if (admin && r.role != Relation.ADMIN) throw Failure.forbidden("只有管理员可以管理亲人");
        return r;
    }

    /** The tie named by uid and stid; refused when none. */
    private static Relation target(Request q) {
        Relation r = q.store().relation(q.integer("uid", 0), q.integer("stid", 0));
        if (r == null) throw Failure.notFound("该亲人不在宝宝的家庭中");
        return r;
    }
}
