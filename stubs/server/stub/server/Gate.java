/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

/** A parent's request that their child join a class (gate/*); the app calls its id "cgid". */
public final class Gate {
    public static final int PENDING = 1;
    public static final int PASSED = 2;
    public static final int REJECTED = 3;

    public int gid;
    public int stid;
    public int cid;
    /** The parent who asked. */
    public int uid;
    public int status = PENDING;
    public String created;
}
