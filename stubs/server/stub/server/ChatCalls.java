/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group chat (chat/*): issue 9. Type 1 is the parents' group of the sender's current class (its
 * parents, teachers and the school's directors), type 2 the teachers' group of the sender's school
 * (its staff). A message is queued once for every other member (chat/listMessages in AccountCalls
 * hands them out); a revoke takes back the copies not yet fetched and queues a DELETE for the rest.
 */
final class ChatCalls {
    private ChatCalls() {}

    static void register(Routes routes) {
        routes.add("chat/send", ChatCalls::send);
        routes.add("chat/revoke", ChatCalls::revoke);
    }

    /**
     * type, text | image (url) | voice (url), external {"duration":N}, uids[] (mentions) -> {id}.
     * Items as DataSyncManager reads them: {type, cid, action SEND, id, uid, nickname, avatar,
     * text | image {url, thumbnail} | voice {url, duration}, external, sent}.
     */
    static Object send(Request q) {
        Account u = q.user();
        Store store = q.store();
        int type = q.integer("type", 1);
        List<Integer> members = members(store, u, type);
        JSONObject external = q.jsonObject("external");
        int duration = external == null ? 0 : external.optInt("duration");
        int id = store.nextId("chat");
        JSONObject item = Json.obj("type", type, "action", "SEND", "id", String.valueOf(id), "uid", u.uid,
                "nickname", u.nickname.isEmpty() ? u.name : u.nickname, "avatar", u.avatar,
                "external", external == null ? null : external.toString(), "sent", Store.now());
        if (type == 1) Json.put(item, "cid", store.currentClass(u).cid);
        if (!q.str("image").isEmpty()) {
            Json.put(item, "image", Json.obj("url", q.str("image"), "thumbnail", q.str("image")));
        } else if (!q.str("voice").isEmpty()) {
            Json.put(item, "voice", Json.obj("url", q.str("voice"), "duration", duration));
        } else {
            Json.put(item, "text", q.need("text", "消息内容不能为空"));
        }
        JSONArray to = new JSONArray();
        for (int uid : members) {
            if (uid == u.uid) continue;
            store.deliver(uid, item);
            to.put(uid);
        }
        store.chatMessages.put(id, Json.obj("item", item, "to", to, "at", Json.arr(q.list("uids"))));
        return Json.obj("id", String.valueOf(id));
    }

    /** type, id -> {}: only the sender's own message; members who fetched it get {action DELETE, forId}. */
    static Object revoke(Request q) {
        Account u = q.user();
        Store store = q.store();
        JSONObject sent = store.chatMessages.get(q.integer("id", 0));
        if (sent == null) throw Failure.notFound("消息不存在或已撤回");
        JSONObject item = sent.optJSONObject("item");
        if (item.optInt("uid") != u.uid) throw Failure.forbidden("只能撤回自己的消息");
        JSONObject delete = Json.obj("type", item.optInt("type"), "cid", item.opt("cid"), "action", "DELETE",
                "forId", item.optString("id"));
        JSONArray to = sent.optJSONArray("to");
        for (int i = 0; i < to.length(); i++) {
            Deque<JSONObject> waiting = store.inbox.get(to.optInt(i));
            if (waiting == null || !waiting.remove(item)) store.deliver(to.optInt(i), delete);
        }
        store.chatMessages.remove(q.integer("id", 0));
        return new JSONObject();
    }

    /**
     * The uids of the group the user writes to: refused when the user has no such group. A
     * parent's message in a class (or school) that lets parents hear only teachers reaches the staff alone.
     */
    private static List<Integer> members(Store store, Account u, int type) {
        List<Integer> out = new ArrayList<>();
        if (type == 2) {
            if (!u.isStaff() || u.scid == 0) throw Failure.forbidden("只有老师可以在老师群发言");
            for (Account a : store.staffOfSchool(u.scid)) out.add(a.uid);
            return out;
        }
        if (type != 1) throw Failure.badParam("参数错误：type");
        Clazz c = store.currentClass(u);
        if (c == null) throw Failure.notFound("您还没有班级");
        School s = store.schools.get(c.scid);
        boolean staffOnly = u.role == Account.PARENT && (c.actionFlag || (s != null && s.actionFlag));
        for (Account a : store.accounts.values()) {
            if ((!staffOnly || a.isStaff()) && store.classesOf(a).contains(c)) out.add(a.uid);
        }
        return out;
    }
}
