/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import org.json.JSONObject;

/** A user's tie to a child: the title the child calls them, their nickname, and their rights. */
public final class Relation {
    /** The child's admin guardian (made the child, or was made admin by one). */
    public static final int ADMIN = 1;
    /** An ordinary relative (bound with an invite code); FamilyMemberEditActivity uses 2. */
    public static final int MEMBER = 2;

    public int uid;
    public int stid;
    public int role;
    public String title = "";
    public String nickname = "";
    public int visitNum;
    /** yyyy-MM-dd HH:mm:ss */
    public String visited;
    public String created;

    /** relation/get data and relation/listUsers items. */
    public JSONObject toJson(Store store) {
        Account a = store.accounts.get(uid);
        return Json.obj(
                "uid", uid,
                "stid", stid,
                "role", role,
                "title", title,
                "nickname", nickname,
                "name", a == null ? "" : a.name,
                "avatar", a == null ? "" : a.avatar,
                "mobile", a == null ? "" : a.mobile,
                "visitNum", visitNum,
                "visited", visited,
                "created", created);
    }
}
