/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import org.json.JSONObject;

/**
 * What a call answers when plain data is not enough: data plus exts, or error 0 with a message
 * other than "success" (the app treats that as "nothing to show", e.g. school/get for a parent
 * whose child is in no school). A call may also just return the data object or array.
 */
public final class Reply {
    public static final String SUCCESS = "success";

    public Object data;
    public final JSONObject exts = new JSONObject();
    public String message = SUCCESS;

    public static Reply of(Object data) {
        Reply r = new Reply();
        r.data = data;
        return r;
    }

    /** Success with no "data" key at all (e.g. student/get when the user has no child). */
    public static Reply empty() {
        return new Reply();
    }

    /** error 0 but a message other than "success". */
    public static Reply notice(String message) {
        Reply r = new Reply();
        r.message = message;
        return r;
    }

    public Reply ext(String key, Object value) {
        Json.put(exts, key, value);
        return this;
    }
}
