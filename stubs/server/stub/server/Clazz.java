/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A class of a school. */
public final class Clazz {
    public int cid;
    public int scid;
    /** Grade id, one of stubs/data/grades.json. */
    public int cgid;
    public String name;
    /** The lessons by date (clasx/saveSyllabuses): "yyyy-MM-dd" -> {"3": morning, "6": afternoon (comma-joined)}. */
    public final JSONObject syllabuses = new JSONObject();
    /** Teachers' uids (clasx/authTeachers replaces the list). */
    public final List<Integer> teachers = new ArrayList<>();
    /** Closed by clasx/stop: no longer listed. */
    public boolean stopped;
    /** Class flag "1": parents in the class group only receive teachers' messages. */
    public boolean actionFlag;
    public String created;

    /** clasx/get data and clasx/listClasses items. memberCount = children in the class. */
    public JSONObject toJson(Store store) {
        return Json.obj(
                "cid", cid,
                "scid", scid,
                "cgid", cgid,
                "cgName", store.gradeName(cgid),
                "name", name,
                "memberCount", store.studentsOfClass(cid).size(),
                "teacherCount", teachers.size(),
                "actionFlag", new JSONArray().put(actionFlag ? 1 : 0),
                "created", created);
    }
}
