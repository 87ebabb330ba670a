/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

/**
 * One server call. Returns the reply's "data" (a JSONObject, JSONArray, String, number, or null for
 * none) or a {@link Reply}; throws {@link Failure} to refuse with an error code and message.
 */
@FunctionalInterface
public interface Call {
    Object handle(Request request) throws Exception;
}
