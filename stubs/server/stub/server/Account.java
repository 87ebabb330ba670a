/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** A user: parent (role 16), teacher (8) or director (4). */
public final class Account {
    public static final int PARENT = 16;
    public static final int TEACHER = 8;
    public static final int DIRECTOR = 4;

    public int uid;
    public String mobile;
    public String password;
    public String name = "";
    public String nickname = "";
    public int gender;          // 1 male, 2 female, 0 not given
    public String avatar = "";
    public int role;
    /** The school a teacher or director works at (0 for parents). */
    public int scid;
    /** The child a parent chose last (student/changeStudent); 0 = none chosen yet. */
    public int currentStid;
    /** The class a teacher or director chose last (clasx/changeClass); 0 = none chosen yet. */
    public int currentCid;
    /** Notification kinds switched off (user/setNotify): "1" class notices, "2" teacher messages. */
    public final Set<String> banNotify = new LinkedHashSet<>();
    public String created;

    /** user/get data. */
    public JSONObject toJson() {
        return Json.obj(
                "uid", uid,
                "role", role,
                "name", name,
                "nickname", nickname,
                "gender", gender,
                "avatar", avatar,
                "mobile", mobile,
                "scid", scid,
                "banNotify", Json.arr(banNotify),
                "created", created);
    }

    public boolean isStaff() {
        return role == TEACHER || role == DIRECTOR;
    }
}
