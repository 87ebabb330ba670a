/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A growth record of a child. */
public final class Note {
    public int nid;
    public int stid;
    /** Who wrote it. */
    public int uid;
    /** When the photos were taken, yyyy-MM-dd HH:mm:ss. */
    public String shot;
    public String created;
    public String description = "";
    /** null = not given (the key is then left out). */
    public String height;
    public String weight;
    /** 1 public, 2 private (note/publish "status"). */
    public int status = 1;
    /** [{url, thumbnail}] */
    public JSONArray photos = new JSONArray();
    public final Set<Integer> favours = new LinkedHashSet<>();
    /** Comment objects as the growth module stores them. */
    public final List<JSONObject> comments = new ArrayList<>();

    public String shareUrl(String baseUrl) {
        return baseUrl + "/html/note/" + nid + ".html";
    }

    /** note/listNotes items, seen by {@code viewer}. */
    public JSONObject toJson(Store store, Account viewer, String baseUrl) {
        Student st = store.students.get(stid);
        String childName = st == null ? "" : st.name;
        String age = st == null ? "" : Store.age(st.birthday, shot.substring(0, 10));
        return Json.obj(
                "nid", nid,
                "stid", stid,
                "uid", uid,
                "shot", shot,
                "age", age,
                "created", created,
                "description", description,
                "height", height,
                "weight", weight,
                "status", status,
                "favourCount", favours.size(),
                "commentCount", comments.size(),
                "allowFavour", viewer != null && !favours.contains(viewer.uid),
                "photos", Json.copy(photos),
                "shareUrl", shareUrl(baseUrl),
                "share", Json.obj(
                        "title", childName + "的成长记录",
                        "content", description.isEmpty() ? childName + " " + age : description,
                        "url", shareUrl(baseUrl)));
    }
}
