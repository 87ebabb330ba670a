/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The path -> call table. A module registers its calls with the path after "/v1.2/", e.g.
 * {@code routes.add("user/get", AccountCalls::getUser)}. Whether a call needs a token is decided
 * centrally in {@link StubServer#OPEN}.
 */
public final class Routes {
    private final Map<String, Call> calls = new LinkedHashMap<>();

    public Routes add(String path, Call call) {
        if (calls.put(path, call) != null) throw new IllegalStateException("registered twice: " + path);
        return this;
    }

    public Call get(String path) {
        return calls.get(path);
    }

    public Iterable<String> paths() {
        return calls.keySet();
    }
}
