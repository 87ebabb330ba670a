/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

/** A login: token -> account (token/get makes one, token/destroy ends it). */
public final class Session {
    public final String token;
    public final int uid;
    public final String deviceId;
    public final String created;

    public Session(String token, int uid, String deviceId, String created) {
        this.token = token;
        this.uid = uid;
        this.deviceId = deviceId;
        this.created = created;
    }
}
