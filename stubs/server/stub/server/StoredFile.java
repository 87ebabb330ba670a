/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

/** An uploaded file, served back by GET /files/<id>.<ext>. */
public final class StoredFile {
    public final String name;          // "<id>.<ext>"
    public final String contentType;
    public final byte[] bytes;
    public final int uid;
    /** What the app said the upload is for (its "action" field). */
    public final String action;
    public final String created;

    public StoredFile(String name, String contentType, byte[] bytes, int uid, String action, String created) {
        this.name = name;
        this.contentType = contentType;
        this.bytes = bytes;
        this.uid = uid;
        this.action = action;
        this.created = created;
    }

    public String url(String baseUrl) {
        return baseUrl + "/files/" + name;
    }
}
