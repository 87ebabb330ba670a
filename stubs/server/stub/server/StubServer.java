/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in server: every call is a POST to /v1.2/<module>/<action> (form-urlencoded UTF-8,
 * or multipart for uploads) answered with HTTP 200 and {"error","message","data","exts"};
 * success is error 0 with message "success". GET serves uploaded files (/files/...), the user
 * agreement and the school preview pages (see {@link Pages}).
 *
 * <p>Areas of the app are modules: a class with {@code static void register(Routes)} that adds
 * its calls; list it in {@link #MODULES}. A call gets a {@link Request} (fields, files, session,
 * {@code user()}, {@code store()}) and returns the data or throws {@link Failure}.
 * The current child / class / school of a user come from {@link Store#currentChild},
 * {@link Store#currentClass} and {@link Store#currentSchool}.
 *
 * <p>Tests: {@code StubServer s = StubServer.start(0); ... s.baseUrl() ...; s.stop();}
 * with {@link #reset()} between tests and {@link #lastSmsCode(String)} to read a sent code.
 */
public final class StubServer {
    public static final String PREFIX = "/v1.2/";
    public static final int DEFAULT_PORT = 18765;
    public static final String LOGIN_EXPIRED = "登录已失效，请重新登录";

    /** The modules; each adds its calls to the routing table. */
    private static final List<Consumer<Routes>> MODULES = List.of(
            AccountCalls::register,
            UploadCalls::register,
            GrowCalls::register,
            FamilyCalls::register,
            ClassCalls::register,
            StaffCalls::register,
            NoticeCalls::register,
            ChatCalls::register,
            LessonMealCalls::register,
            PersonalCalls::register,
            SchoolCalls::register);

    /** Calls that need no token; every other call answers 501 without a known one. */
    public static final Set<String> OPEN = Set.of(
            "client/init",
            "client/listDistricts",
            "client/share",          // TeacherClassManagerActivity sends no token
            "token/get",
            "token/sendSMSCode",
            "user/signin",
            "user/resetPasswd",
            "school/create");

    /** Log every call on stdout (on when run alone, or with -Dstub.log=true). */
    public static volatile boolean verbose = Boolean.getBoolean("stub.log");

    private static volatile StubServer current;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Routes routes = new Routes();

    private StubServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
        for (Consumer<Routes> module : MODULES) module.accept(routes);
    }

    /** Start on 127.0.0.1 (port 0 = any free port). Data files come from stubs/data or -Dstub.data. */
    public static StubServer start(int port) throws IOException {
        Store store = new Store(Path.of(System.getProperty("stub.data", "stubs/data")));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, store);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        current = server;
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public Routes routes() {
        return routes;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (current == this) current = null;
    }

    /** The server started last (null when stopped). */
    public static StubServer current() {
        return current;
    }

    /** The last SMS code sent to that phone by the running server; null when none. */
    public static String lastSmsCode(String mobile) {
        StubServer s = current;
        if (s == null) return null;
        synchronized (s.store) {
            return s.store.smsSent.get(mobile);
        }
    }

    /** Forget all data of the running server (accounts, tokens, schools, files...). */
    public static void reset() {
        StubServer s = current;
        if (s == null) return;
        synchronized (s.store) {
            s.store.reset();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        verbose = true;
        StubServer s = start(port);
        System.out.println("stand-in server listening on " + s.baseUrl() + " (Ctrl-C stops it)");
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(PREFIX)) {
                api(ex, path.substring(PREFIX.length()));
            } else {
                Pages.serve(this, ex, path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, List<String>> fields = Request.newFields();
        Map<String, Request.Upload> uploads = new LinkedHashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), fields);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, fields, uploads);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }

        JSONObject reply;
        Call call = routes.get(name);
        if (call == null) {
            reply = envelope(Failure.NOT_FOUND, "接口不存在：" + name, null, null);
        } else {
            synchronized (store) {
                List<String> token = fields.get("token");
                Session session = store.session(token == null || token.isEmpty() ? null : token.get(0));
                if (session == null && !OPEN.contains(name)) {
                    reply = envelope(Failure.NOT_LOGGED_IN, LOGIN_EXPIRED, null, null);
                } else {
                    reply = invoke(call, new Request(this, name, fields, uploads, session));
                }
            }
        }
        if (verbose) {
            System.out.println("[stub] " + name + " " + fields.keySet() + " -> " + reply.optInt("error")
                    + " " + reply.optString("message"));
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject invoke(Call call, Request request) {
        try {
            Object result = call.handle(request);
            if (result instanceof Reply r) return envelope(0, r.message, r.data, r.exts);
            return envelope(0, Reply.SUCCESS, result, null);
        } catch (Failure f) {
            return envelope(f.code, f.getMessage(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(Failure.SERVER_ERROR, "服务器出错了，请稍后再试", null, null);
        }
    }

    private static JSONObject envelope(int error, String message, Object data, JSONObject exts) {
        return Json.obj(
                "error", error,
                "message", message,
                "data", data,
                "exts", exts == null ? new JSONObject() : exts);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void parseUrlEncoded(String text, Map<String, List<String>> fields) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private static void parseMultipart(byte[] body, String contentType, Map<String, List<String>> fields,
                                       Map<String, Request.Upload> uploads) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int dataStart = headerEnd + 4;
            int end = indexOf(body, nextDelimiter, dataStart);
            if (end < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String disposition = "";
            String partType = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String h = line.substring(0, colon).trim().toLowerCase();
                if (h.equals("content-disposition")) disposition = line.substring(colon + 1);
                if (h.equals("content-type")) partType = line.substring(colon + 1).trim();
            }
            Matcher nm = PART_NAME.matcher(disposition);
            if (nm.find()) {
                String name = nm.group(1);
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, end);
                Matcher fm = PART_FILE.matcher(disposition);
                if (fm.find()) {
                    uploads.put(name, new Request.Upload(name, fm.group(1),
                            partType == null ? "application/octet-stream" : partType, data));
                } else {
                    fields.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
