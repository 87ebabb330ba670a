/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

/**
 * A refused call: the reply is {"error":code,"message":message}. The app shows the message in a
 * toast; 501 and 503 make it log out, so only the token check uses them.
 */
public class Failure extends RuntimeException {
    public static final int BAD_PARAM = 400;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int SERVER_ERROR = 500;
    public static final int NOT_LOGGED_IN = 501;

    private static final long serialVersionUID = 1L;

    public final int code;

    public Failure(int code, String message) {
        super(message);
        this.code = code;
    }

    public static Failure badParam(String message) { return new Failure(BAD_PARAM, message); }
    public static Failure forbidden(String message) { return new Failure(FORBIDDEN, message); }
    public static Failure notFound(String message) { return new Failure(NOT_FOUND, message); }
    public static Failure conflict(String message) { return new Failure(CONFLICT, message); }
}
