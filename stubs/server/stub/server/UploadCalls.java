/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.util.List;

import org.json.JSONObject;

/**
 * Uploads. Files are kept in memory and served back by GET at absolute URLs
 * http://127.0.0.1:<port>/files/<id>.<ext>; the thumbnail is the same file.
 * <pre>
 * image/upload  multipart token, action, tag, images[0..] -> data {"<key>": {url, thumbnails:{"480x480": url}}}
 * voice/upload  multipart token, action, voices[0..]     -> data {"<key>": {url}}
 * </pre>
 * One entry per file sent (the app sends one at a time and reads the first entry).
 */
final class UploadCalls {
    private UploadCalls() {}

    static void register(Routes routes) {
        routes.add("image/upload", UploadCalls::image);
        routes.add("voice/upload", UploadCalls::voice);
    }

    static Object image(Request q) {
        List<Request.Upload> parts = q.files("images");
        if (parts.isEmpty()) throw Failure.badParam("请选择要上传的图片");
        JSONObject data = new JSONObject();
        for (Request.Upload u : parts) {
            StoredFile f = keep(q, u, "jpg", "image/jpeg");
            String url = f.url(q.baseUrl());
            Json.put(data, "img" + id(f), Json.obj("url", url, "thumbnails", Json.obj("480x480", url)));
        }
        return data;
    }

    static Object voice(Request q) {
        List<Request.Upload> parts = q.files("voices");
        if (parts.isEmpty()) throw Failure.badParam("请选择要上传的语音");
        JSONObject data = new JSONObject();
        for (Request.Upload u : parts) {
            StoredFile f = keep(q, u, "amr", "audio/amr");
            Json.put(data, "voice" + id(f), Json.obj("url", f.url(q.baseUrl())));
        }
        return data;
    }

    private static StoredFile keep(Request q, Request.Upload u, String defaultExt, String defaultType) {
        if (u.bytes.length == 0) throw Failure.badParam("上传失败：文件是空的");
        String ext = defaultExt;
        int dot = u.filename.lastIndexOf('.');
        if (dot >= 0 && u.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = u.filename.substring(dot + 1).toLowerCase();
        }
        String type = u.contentType == null || u.contentType.equals("application/octet-stream")
                ? defaultType : u.contentType;
        return q.store().putFile(u.bytes, ext, type, q.user().uid, q.str("action"));
    }

    private static String id(StoredFile f) {
        return f.name.substring(0, f.name.indexOf('.'));
    }
}
