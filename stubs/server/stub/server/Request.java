/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call as the server sees it: the form (or multipart text) fields, the uploaded files, and the
 * caller's session (null only on an open call made without a valid token).
 * Array fields arrive as {@code name[0]=..&name[1]=..} (android-async-http 1.4.5-1.4.8) or
 * {@code name[]=..} repeated; {@link #list} reads both, and a missing key is an empty list.
 */
public final class Request {

    /** A file part of a multipart body. */
    public static final class Upload {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        public Upload(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final StubServer server;
    private final String path;
    private final Map<String, List<String>> fields;
    private final Map<String, Upload> uploads;
    private final Session session;

    Request(StubServer server, String path, Map<String, List<String>> fields, Map<String, Upload> uploads,
            Session session) {
        this.server = server;
        this.path = path;
        this.fields = fields;
        this.uploads = uploads;
        this.session = session;
    }

    /** The call's path after "/v1.2/", e.g. "user/get". */
    public String path() { return path; }

    public Store store() { return server.store(); }

    /** "http://127.0.0.1:<port>", for absolute URLs of files and pages. */
    public String baseUrl() { return server.baseUrl(); }

    /** The caller's session; never null on a call that needs a token. */
    public Session session() { return session; }

    /** The calling account (the session's); never null on a call that needs a token. */
    public Account user() {
        if (session == null) throw new Failure(Failure.NOT_LOGGED_IN, StubServer.LOGIN_EXPIRED);
        Account a = store().accounts.get(session.uid);
        if (a == null) throw new Failure(Failure.NOT_LOGGED_IN, StubServer.LOGIN_EXPIRED);
        return a;
    }

    public Map<String, List<String>> fields() { return Collections.unmodifiableMap(fields); }

    public boolean has(String name) {
        return fields.containsKey(name);
    }

    /** The field's value, or null when it was not sent. */
    public String param(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The field's value, "" when it was not sent. */
    public String str(String name) {
        String v = param(name);
        return v == null ? "" : v;
    }

    /** The trimmed value; refused with the given message when missing or blank. */
    public String need(String name, String message) {
        String v = str(name).trim();
        if (v.isEmpty()) throw Failure.badParam(message);
        return v;
    }

    /** An int field; def when missing or blank; refused when not a number. */
    public int integer(String name, int def) {
        String v = str(name).trim();
        if (v.isEmpty()) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw Failure.badParam("参数错误：" + name);
        }
    }

    /** "1"/"true" are true, "0"/"false" false; def when missing. */
    public boolean bool(String name, boolean def) {
        String v = str(name).trim();
        if (v.isEmpty()) return def;
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** name[0], name[1], ... or name[] repeated, or name repeated; empty when none was sent. */
    public List<String> list(String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; fields.containsKey(name + "[" + i + "]"); i++) out.add(param(name + "[" + i + "]"));
        if (!out.isEmpty()) return out;
        if (fields.containsKey(name + "[]")) return new ArrayList<>(fields.get(name + "[]"));
        if (fields.containsKey(name)) return new ArrayList<>(fields.get(name));
        return out;
    }

    /** A field holding JSON object text; null when missing; refused when not JSON. */
    public JSONObject jsonObject(String name) {
        String v = str(name).trim();
        if (v.isEmpty()) return null;
        try {
            return new JSONObject(v);
        } catch (Exception e) {
            throw Failure.badParam("参数错误：" + name);
        }
    }

    /** A field holding JSON array text; null when missing; refused when not JSON. */
    public JSONArray jsonArray(String name) {
        String v = str(name).trim();
        if (v.isEmpty()) return null;
        try {
            return new JSONArray(v);
        } catch (Exception e) {
            throw Failure.badParam("参数错误：" + name);
        }
    }

    /** The uploaded file of that exact part name, or null. */
    public Upload file(String name) {
        return uploads.get(name);
    }

    /** Files of parts name[0], name[1], ... (or name[] / name), in order. */
    public List<Upload> files(String name) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : uploads.values()) {
            String f = u.field;
            if (f.equals(name) || f.equals(name + "[]") || (f.startsWith(name + "[") && f.endsWith("]"))) out.add(u);
        }
        return out;
    }

    static Map<String, List<String>> newFields() {
        return new LinkedHashMap<>();
    }
}
