/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** A director's staff and classes (user/recruit, user/dismiss, clasx/create, clasx/modify, clasx/stop...): issue 7. */
final class StaffCalls {
    private StaffCalls() {}

    static void register(Routes routes) {
        routes.add("user/recruit", StaffCalls::recruit);
    }

    /**
     * mobile, name, role (8 teacher, 4 director) -> {uid, exist}: the phone becomes staff of the
     * director's school. A new account has no usable password until it is set through
     * user/resetPasswd with an SMS code ("forgot password").
     */
    static Object recruit(Request q) {
        Account director = q.user();
        if (director.role != Account.DIRECTOR || director.scid == 0) throw Failure.forbidden("只有园长可以添加教职工");
        int role = q.integer("role", Account.TEACHER);
        if (role != Account.TEACHER && role != Account.DIRECTOR) throw Failure.badParam("角色不正确");
        String mobile = AccountCalls.mobile(q);
        String name = q.need("name", "请输入姓名").trim();
        Store store = q.store();
        Account a = store.accountByMobile(mobile);
        if (a != null) {
            if (a.scid == director.scid && a.isStaff()) return Json.obj("uid", a.uid, "exist", true);
            throw Failure.conflict("该手机号已被其他账号使用");
        }
        a = store.newAccount(role, mobile, store.randomCode(16, "abcdefghijklmnopqrstuvwxyz0123456789"), name, 0);
        a.scid = director.scid;
        return Json.obj("uid", a.uid, "exist", false);
    }
}
