/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** A child. */
public final class Student {
    public int stid;
    public String name;
    public String nickname = "";
    /** yyyy-MM-dd */
    public String birthday;
    public int gender;          // 1 boy, 2 girl
    public String avatar = "";
    /** The class the child is in; 0 = none. */
    public int cid;
    /** The family invite code (student/code; relation/bind takes it). */
    public String inviteCode;
    public JSONArray banners = new JSONArray();
    public String created;

    /**
     * student/get data and student/listStudents items, seen by {@code viewer}: role and title are
     * the viewer's relation to the child (role 0 and "" when none).
     */
    public JSONObject toJson(Store store, Account viewer) {
        Relation rel = viewer == null ? null : store.relation(viewer.uid, stid);
        Clazz c = store.classes.get(cid);
        return Json.obj(
                "stid", stid,
                "name", name,
                "nickname", nickname,
                "birthday", birthday,
                "gender", gender,
                "avatar", avatar,
                "age", Store.age(birthday, null),
                "cid", cid,
                "className", c == null ? "" : c.name,
                "scid", c == null ? 0 : c.scid,
                "role", rel == null ? 0 : rel.role,
                "title", rel == null ? "" : rel.title,
                "noteNum", store.notesOf(stid).size(),
                "banners", Json.copy(banners),
                "created", created);
    }
}
