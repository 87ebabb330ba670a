/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts, login, families and the main screens' first calls (what LoginActivity,
 * RegisterKindergartenActivity, CreateChildActivity, CreateFamilyActivity, LoginManager,
 * AppInitManager, DataSyncManager and the three home screens send).
 */
final class AccountCalls {
    private AccountCalls() {}

    /** Growth records per note/listNotes page. */
    static final int NOTE_PAGE = 10;
    /** Chat items per chat/listMessages reply; exts.index says how many are left. */
    static final int MESSAGE_BATCH = 20;

    static void register(Routes r) {
        r.add("client/init", AccountCalls::init)
         .add("client/listDistricts", AccountCalls::listDistricts)
         .add("token/sendSMSCode", AccountCalls::sendSmsCode)
         .add("token/get", AccountCalls::login)
         .add("token/destroy", AccountCalls::logout)
         .add("user/signin", AccountCalls::signin)
         .add("user/resetPasswd", AccountCalls::resetPassword)
         .add("user/get", AccountCalls::getUser)
         .add("user/listHints", AccountCalls::listHints)
         .add("chat/listMessages", AccountCalls::listMessages)
         .add("student/listStudents", AccountCalls::listStudents)
         .add("student/create", AccountCalls::createStudent)
         .add("student/changeStudent", AccountCalls::changeStudent)
         .add("student/get", AccountCalls::getStudent)
         .add("student/code", AccountCalls::inviteCode)
         .add("relation/listTitles", AccountCalls::listTitles)
         .add("relation/bind", AccountCalls::bind)
         .add("school/create", AccountCalls::createSchool)
         .add("school/get", AccountCalls::getSchool)
         .add("clasx/get", AccountCalls::getClass)
         .add("clasx/listClasses", AccountCalls::listClasses)
         .add("clasx/getClass", AccountCalls::getChildClass)
         .add("note/index", AccountCalls::noteIndex)
         .add("note/listNotes", AccountCalls::listNotes);
    }

    // ---- device, SMS, login ----

    /** appId, deviceId, platform -> {deviceId, time}: remembers the device. */
    static Object init(Request q) {
        String deviceId = q.need("deviceId", "设备标识为空，请稍后重试");
        String time = Store.now();
        q.store().devices.put(deviceId, Json.obj("appId", q.str("appId"), "platform", q.str("platform"), "time", time));
        return Json.obj("deviceId", deviceId, "time", time);
    }

    /** -> {"0": provinces, "<provinceDid>": cities, "<cityDid>": counties}, items {did, dName}. */
    static Object listDistricts(Request q) {
        return Json.copy(q.store().districts);
    }

    /** mobile, template -> {mobile}; the code goes out through the stand-in SMS gateway (stdout). */
    static Object sendSmsCode(Request q) {
        String mobile = mobile(q);
        q.store().sendSms(mobile, q.str("template"));
        return Json.obj("mobile", mobile);
    }

    /** appId, mobile, password, deviceId -> {token, uid, role}. */
    static Object login(Request q) {
        String mobile = q.need("mobile", "请输入手机号");
        String password = password(q);
        Account a = q.store().accountByMobile(mobile);
        if (a == null) throw Failure.notFound("该手机号未注册");
        if (!a.password.equals(password)) throw Failure.badParam("密码错误");
        Session s = q.store().newSession(a, q.str("deviceId"));
        return Json.obj("token", s.token, "uid", a.uid, "role", a.role);
    }

    /** token -> {}: the token stops working. */
    static Object logout(Request q) {
        q.store().sessions.remove(q.session().token);
        return new JSONObject();
    }

    /** role (16), mobile, password, smsCode, gender, name -> the new parent's user/get data. */
    static Object signin(Request q) {
        int role = q.integer("role", Account.PARENT);
        if (role != Account.PARENT) throw Failure.forbidden("只能注册家长账号，教师由园长添加");
        String mobile = mobile(q);
        String password = password(q);
        Store store = q.store();
        if (store.accountByMobile(mobile) != null) throw Failure.conflict("该手机号已注册");
        checkSms(q, mobile);
        String name = q.str("name").trim();
        Account a = store.newAccount(Account.PARENT, mobile, password, name.isEmpty() ? mobile : name,
                q.integer("gender", 0));
        store.useSms(mobile);
        return a.toJson();
    }

    /** appId, mobile, password, smsCode -> {uid}; the account's logins end. */
    static Object resetPassword(Request q) {
        String mobile = mobile(q);
        Store store = q.store();
        Account a = store.accountByMobile(mobile);
        if (a == null) throw Failure.notFound("该手机号未注册");
        String password = password(q);
        checkSms(q, mobile);
        a.password = password;
        store.useSms(mobile);
        store.endSessionsOf(a.uid);
        return Json.obj("uid", a.uid);
    }

    // ---- the user ----

    /** [uid] -> {uid, role, name, nickname, gender, avatar, mobile, scid, banNotify, created} (own without uid). */
    static Object getUser(Request q) {
        Account me = q.user();
        int uid = q.integer("uid", 0);
        if (uid <= 0 || uid == me.uid) return me.toJson();
        Account other = q.store().accounts.get(uid);
        if (other == null) throw Failure.notFound("用户不存在");
        return other.toJson();
    }

    /**
     * -> {"1":[{cid,scid,num}], "2":[school item for staff first, then {cid,scid,num}], "4":[...],
     * "8":[{cid:0,scid,num}], "16" (parents) or "128" (staff):[...]}, counts from the store's hints.
     */
    static Object listHints(Request q) {
        Account u = q.user();
        Store s = q.store();
        List<Clazz> mine = s.classesOf(u);
        Set<Integer> schools = new LinkedHashSet<>();
        if (u.isStaff() && u.scid > 0) schools.add(u.scid);
        for (Clazz c : mine) schools.add(c.scid);

        JSONArray album = new JSONArray(), notice = new JSONArray(), lesson = new JSONArray();
        JSONArray cookbook = new JSONArray(), members = new JSONArray();
        if (u.isStaff()) {
            for (int scid : schools) notice.put(Json.obj("cid", 0, "scid", scid, "num", s.schoolHint(u.uid, 2, scid)));
        }
        int memberType = u.isStaff() ? 128 : 16;
        for (Clazz c : mine) {
            album.put(Json.obj("cid", c.cid, "scid", c.scid, "num", s.classHint(u.uid, 1, c.cid)));
            notice.put(Json.obj("cid", c.cid, "scid", c.scid, "num", s.classHint(u.uid, 2, c.cid)));
            lesson.put(Json.obj("cid", c.cid, "scid", c.scid, "num", s.classHint(u.uid, 4, c.cid)));
            members.put(Json.obj("cid", c.cid, "scid", c.scid, "num", s.classHint(u.uid, memberType, c.cid)));
        }
        for (int scid : schools) cookbook.put(Json.obj("cid", 0, "scid", scid, "num", s.schoolHint(u.uid, 8, scid)));
        return Json.obj("1", album, "2", notice, "4", lesson, "8", cookbook, String.valueOf(memberType), members);
    }

    /** [type], [cid] -> data [chat items], exts {index: items still waiting}; fetched items are gone. */
    static Object listMessages(Request q) {
        int[] left = new int[1];
        List<JSONObject> items = q.store().takeMessages(q.user().uid, q.integer("type", 0), q.integer("cid", 0),
                MESSAGE_BATCH, left);
        return Reply.of(Json.arr(items)).ext("index", left[0]);
    }

    // ---- children and families ----

    /** -> [child] of every child the user is tied to (see Student.toJson). */
    static Object listStudents(Request q) {
        Account u = q.user();
        JSONArray out = new JSONArray();
        for (Student st : q.store().childrenOf(u.uid)) out.put(st.toJson(q.store(), u));
        return out;
    }

    /** name, birthday yyyy-MM-dd, gender 1/2, title, nickname (action/stid ignored) -> the child; caller = admin guardian. */
    static Object createStudent(Request q) {
        Account u = q.user();
        Store store = q.store();
        String name = q.need("name", "请输入宝宝的姓名");
        String birthday = birthday(q);
        int gender = gender(q);

        Student st = new Student();
        st.stid = store.nextId("stid");
        st.name = name;
        st.nickname = name;
        st.birthday = birthday;
        st.gender = gender;
        st.inviteCode = store.newInviteCode();
        st.created = Store.now();
        store.students.put(st.stid, st);
        store.newRelation(u.uid, st.stid, Relation.ADMIN, q.str("title").trim(), nicknameOf(q, u));
        if (u.currentStid == 0 || store.relation(u.uid, u.currentStid) == null) u.currentStid = st.stid;
        return st.toJson(store, u);
    }

    /** stid -> the child, now the user's current child. */
    static Object changeStudent(Request q) {
        Account u = q.user();
        int stid = q.integer("stid", 0);
        Student st = q.store().students.get(stid);
        if (st == null) throw Failure.notFound("宝宝不存在");
        if (q.store().relation(u.uid, stid) == null) throw Failure.forbidden("您不是该宝宝的亲人");
        u.currentStid = stid;
        return st.toJson(q.store(), u);
    }

    /** [stid] -> the child (the current child without stid); no "data" when the user has no child. */
    static Object getStudent(Request q) {
        Student st = student(q);
        return st == null ? Reply.empty() : st.toJson(q.store(), q.user());
    }

    /** [update=1 for a new code], [stid] -> {code, stid, sms:{content}, weixin:{title,content,image,url}} of the current child. */
    static Object inviteCode(Request q) {
        Account u = q.user();
        Store store = q.store();
        Student st = student(q);
        if (st == null) throw Failure.notFound("请先添加宝宝");
        if (store.relation(u.uid, st.stid) == null) throw Failure.forbidden("您不是该宝宝的亲人");
        if (q.integer("update", 0) == 1 || st.inviteCode == null) st.inviteCode = store.newInviteCode();
        String text = u.name + "邀请您加入" + st.name + "的家庭，一起记录宝宝的成长。登录后输入邀请码 " + st.inviteCode + " 即可加入。";
        return Json.obj(
                "code", st.inviteCode,
                "stid", st.stid,
                "sms", Json.obj("content", text),
                "weixin", Json.obj(
                        "title", "邀请您加入" + st.name + "的家庭",
                        "content", text,
                        "image", q.baseUrl() + "/images/logo.png",
                        "url", q.baseUrl() + "/html/invite/" + st.inviteCode + ".html"));
    }

    /** -> ["爸爸", "妈妈", ...] */
    static Object listTitles(Request q) {
        return Json.copy(q.store().titles);
    }

    /** code, title, nickname -> the child; the caller becomes an ordinary relative (role 2). */
    static Object bind(Request q) {
        Account u = q.user();
        Store store = q.store();
        String code = q.need("code", "请输入邀请码");
        Student st = store.studentByInviteCode(code);
        if (st == null) throw Failure.notFound("邀请码无效");
        if (store.relation(u.uid, st.stid) != null) throw Failure.conflict("您已经是该宝宝的亲人了");
        store.newRelation(u.uid, st.stid, Relation.MEMBER, q.str("title").trim(), nicknameOf(q, u));
        if (u.currentStid == 0 || store.relation(u.uid, u.currentStid) == null) u.currentStid = st.stid;
        return st.toJson(store, u);
    }

    // ---- schools and classes ----

    /**
     * name, province, city, county (dids), uName, mobile, smsCode, regCode (any non-empty text),
     * password -> {scid, uid}: the school and its director (role 4).
     */
    static Object createSchool(Request q) {
        Store store = q.store();
        String name = q.need("name", "请输入幼儿园名称");
        int province = q.integer("province", 0);
        int city = q.integer("city", 0);
        int county = q.integer("county", 0);
        if (!store.isDistrict(province) || store.districtParent(province) != 0
                || !store.isDistrict(city) || store.districtParent(city) != province
                || !store.isDistrict(county) || store.districtParent(county) != city) {
            throw Failure.badParam("请输入幼儿园所在省市区");
        }
        String uName = q.need("uName", "请输入姓名");
        String mobile = mobile(q);
        String password = password(q);
        String regCode = q.need("regCode", "请输入幼儿园注册邀请码");
        if (store.accountByMobile(mobile) != null) throw Failure.conflict("该手机号已注册");
        checkSms(q, mobile);

        School s = new School();
        s.scid = store.nextId("scid");
        s.name = name;
        s.province = province;
        s.city = city;
        s.county = county;
        s.regCode = regCode;
        s.created = Store.now();
        store.schools.put(s.scid, s);
        Account director = store.newAccount(Account.DIRECTOR, mobile, password, uName, 0);
        director.scid = s.scid;
        s.ownerUid = director.uid;
        store.useSms(mobile);
        return Json.obj("scid", s.scid, "uid", director.uid);
    }

    /**
     * [scid] -> the user's school (see School.toJson); when the user has none: error 0 with a
     * message other than "success" (PersonalActivity then sends a parent to the school search).
     */
    static Object getSchool(Request q) {
        Account u = q.user();
        int scid = q.integer("scid", 0);
        School s = scid > 0 ? q.store().schools.get(scid) : q.store().currentSchool(u);
        if (scid > 0 && s == null) throw Failure.notFound("幼儿园不存在");
        if (s == null) return Reply.notice(u.role == Account.PARENT ? "宝宝还没有加入幼儿园" : "您还没有加入幼儿园");
        return s.toJson(q.store(), q.baseUrl());
    }

    /** [cid] -> the user's current class {cid, scid, cgid, cgName, name, memberCount, ...}; refused when none. */
    static Object getClass(Request q) {
        Account u = q.user();
        int cid = q.integer("cid", 0);
        Clazz c = cid > 0 ? q.store().classes.get(cid) : q.store().currentClass(u);
        if (c == null || c.stopped) throw Failure.notFound(cid > 0 ? "班级不存在" : "您还没有班级");
        return c.toJson(q.store());
    }

    /** [scid] -> [class]: that school's classes, else the user's (director: school's; teacher: own; parent: children's). */
    static Object listClasses(Request q) {
        Account u = q.user();
        int scid = q.integer("scid", 0);
        List<Clazz> list;
        if (scid > 0) {
            if (!q.store().schools.containsKey(scid)) throw Failure.notFound("幼儿园不存在");
            list = q.store().classesOfSchool(scid);
        } else {
            list = q.store().classesOf(u);
        }
        JSONArray out = new JSONArray();
        for (Clazz c : list) out.put(c.toJson(q.store()));
        return out;
    }

    /** -> {clasx: the current child's class}, or {} when the child is in no class. */
    static Object getChildClass(Request q) {
        Clazz c = q.store().currentClass(q.user());
        return c == null ? new JSONObject() : Json.obj("clasx", c.toJson(q.store()));
    }

    // ---- growth header and list ----

    /** [stid] -> {favourAmount, commentAmount, parentAmount (relatives), noteAmount} of the (current) child. */
    static Object noteIndex(Request q) {
        Student st = student(q);
        int favours = 0, comments = 0, notes = 0, parents = 0;
        if (st != null) {
            for (Note n : q.store().notesOf(st.stid)) {
                favours += n.favours.size();
                comments += n.comments.size();
                notes++;
            }
            parents = q.store().relationsOfStudent(st.stid).size();
        }
        return Json.obj("favourAmount", favours, "commentAmount", comments, "parentAmount", parents,
                "noteAmount", notes);
    }

    /** [stid], page (1-based) -> [record] of the (current) child, newest first, NOTE_PAGE a page. */
    static Object listNotes(Request q) {
        Account u = q.user();
        Student st = student(q);
        JSONArray out = new JSONArray();
        if (st == null) return out;
        int page = Math.max(1, q.integer("page", 1));
        List<Note> all = q.store().notesOf(st.stid);
        for (int i = (page - 1) * NOTE_PAGE; i < Math.min(all.size(), page * NOTE_PAGE); i++) {
            out.put(all.get(i).toJson(q.store(), u, q.baseUrl()));
        }
        return out;
    }

    // ---- helpers ----

    /** The child named by "stid" (refused if unknown), else the user's current child (null if none). */
    static Student student(Request q) {
        int stid = q.integer("stid", 0);
        if (stid > 0) {
            Student st = q.store().students.get(stid);
            if (st == null) throw Failure.notFound("宝宝不存在");
            return st;
        }
        return q.store().currentChild(q.user());
    }

    /** birthday yyyy-MM-dd, not after today. */
    static String birthday(Request q) {
        String birthday = q.need("birthday", "请选择宝宝的生日");
        try {
            if (LocalDate.parse(birthday, Store.DATE).isAfter(LocalDate.now())) {
                throw Failure.badParam("宝宝的生日不能晚于今天");
            }
        } catch (DateTimeParseException e) {
            throw Failure.badParam("请选择宝宝的生日");
        }
        return birthday;
    }

    /** gender 1 boy, 2 girl. */
    static int gender(Request q) {
        int gender = q.integer("gender", 0);
        if (gender != 1 && gender != 2) throw Failure.badParam("请选择宝宝的性别");
        return gender;
    }

    static String mobile(Request q) {
        String mobile = q.need("mobile", "请输入手机号");
        if (!Store.isMobile(mobile)) throw Failure.badParam("手机号格式不正确");
        return mobile;
    }

    static String password(Request q) {
        String password = q.str("password");
        if (password.isEmpty()) throw Failure.badParam("请输入密码");
        return password;
    }

    static void checkSms(Request q, String mobile) {
        String code = q.need("smsCode", "请输入验证码");
        if (!q.store().smsMatches(mobile, code)) throw Failure.badParam("验证码错误");
    }

    /** The nickname sent, else the user's name. */
    private static String nicknameOf(Request q, Account u) {
        String nickname = q.str("nickname").trim();
        return nickname.isEmpty() ? u.name : nickname;
    }
}
