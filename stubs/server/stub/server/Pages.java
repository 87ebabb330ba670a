/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 * Start it alone from /work/main (JAR = the android-all jar, for its org.json):
 *   JAR=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac --release 17 -cp $JAR -d /tmp/stubsrv $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubsrv:$JAR stub.server.StubServer 18765
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * What the server answers to GET: uploaded files (/files/<id>.<ext>), the user agreement
 * (/html/agreement.html), a school's preview page (/html/school/<scid>.html, school/get's
 * shareUrl), a family invite page (/html/invite/<code>.html, student/code's weixin.url), a growth
 * record's page (/html/note/<nid>.html, its share.url) and the share icons (/images/logo.png,
 * /images/logo2.png, API.SHARE_*_ICON_URL).
 */
final class Pages {
    private Pages() {}

    private static byte[] logo;

    static void serve(StubServer server, HttpExchange ex, String path) throws IOException {
        Store store = server.store();
        byte[] bytes = null;
        String type = "text/html; charset=utf-8";
        synchronized (store) {
            if (path.startsWith("/files/")) {
                StoredFile f = store.files.get(path.substring("/files/".length()));
                if (f != null) {
                    bytes = f.bytes;
                    type = f.contentType;
                }
            } else if (path.equals("/html/agreement.html")) {
                bytes = html("用户协议", AGREEMENT);
            } else if (path.startsWith("/html/school/") && path.endsWith(".html")) {
                School s = store.schools.get(number(path, "/html/school/"));
                if (s != null) bytes = school(store, s);
            } else if (path.startsWith("/html/invite/") && path.endsWith(".html")) {
                String code = path.substring("/html/invite/".length(), path.length() - ".html".length());
                Student st = store.studentByInviteCode(code);
                if (st != null) {
                    bytes = html("邀请您加入" + st.name + "的家庭",
                            "<p>邀请您加入" + esc(st.name) + "的家庭，一起记录宝宝的成长。</p>"
                                    + "<p>登录后在“接受邀请”中输入邀请码：<b>" + esc(st.inviteCode) + "</b></p>");
                }
            } else if (path.startsWith("/html/note/") && path.endsWith(".html")) {
                Note n = store.notes.get(number(path, "/html/note/"));
                if (n != null) bytes = note(store, n);
            } else if (path.equals("/images/logo.png") || path.equals("/images/logo2.png")) {
                bytes = logo();
                type = "image/png";
            } else if (path.equals("/")) {
                bytes = html("stand-in server", "<p>Stand-in of the app's back end: POST /v1.2/&lt;module&gt;/&lt;action&gt;.</p>");
            }
        }
        if (bytes == null) {
            StubServer.send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(ex, 200, type, bytes);
        }
    }

    private static int number(String path, String prefix) {
        try {
            return Integer.parseInt(path.substring(prefix.length(), path.length() - ".html".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] school(Store store, School s) {
        StringBuilder b = new StringBuilder();
        String where = store.districtName(s.province) + store.districtName(s.city) + store.districtName(s.county);
        b.append("<p>").append(esc(where)).append(esc(s.address)).append("</p>");
        if (!s.tel.isEmpty()) b.append("<p>电话：").append(esc(s.tel)).append("</p>");
        if (!s.description.isEmpty()) b.append("<p>").append(esc(s.description)).append("</p>");
        for (int i = 0; i < s.photos.length(); i++) {
            JSONObject section = s.photos.optJSONObject(i);
            if (section == null) continue;
            b.append("<h2>").append(esc(section.optString("category"))).append("</h2>");
            b.append("<p>").append(esc(section.optString("text"))).append("</p>");
            images(b, section.optJSONArray("images"));
        }
        return html(s.name, b.toString());
    }

    private static byte[] note(Store store, Note n) {
        Student st = store.students.get(n.stid);
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(n.shot)).append("</p>");
        b.append("<p>").append(esc(n.description)).append("</p>");
        images(b, n.photos);
        return html((st == null ? "" : st.name) + "的成长记录", b.toString());
    }

    private static void images(StringBuilder b, JSONArray images) {
        if (images == null) return;
        for (int j = 0; j < images.length(); j++) {
            JSONObject img = images.optJSONObject(j);
            String url = img == null ? images.optString(j) : img.optString("url");
            b.append("<img style=\"max-width:100%\" src=\"").append(esc(url)).append("\"/>");
        }
    }

    private static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>"
                + body + "</body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain 96x96 icon, drawn once (shapes only: no fonts needed). */
    private static synchronized byte[] logo() throws IOException {
        if (logo == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xFF, 0xA7, 0x26));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(18, 18, 60, 60);
            g.setColor(new Color(0xFF, 0xA7, 0x26));
            g.fillOval(36, 36, 24, 24);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            logo = out.toByteArray();
        }
        return logo;
    }

    private static final String AGREEMENT =
            "<p>欢迎使用本应用。注册或使用本应用即表示您同意本协议。</p>"
            + "<h2>一、账号</h2><p>您应使用本人手机号注册，妥善保管密码，并对账号下的行为负责。</p>"
            + "<h2>二、内容</h2><p>您上传的照片、文字、语音仅在您的家庭、班级或幼儿园内可见，"
            + "请勿发布违法或侵犯他人权益的内容。</p>"
            + "<h2>三、隐私</h2><p>我们仅为提供服务而使用您的手机号、孩子信息等资料，不会向第三方出售。</p>"
            + "<h2>四、幼儿园注册</h2><p>园长凭幼儿园注册邀请码创建幼儿园，并对园内教师、班级的管理负责。</p>"
            + "<h2>五、其他</h2><p>本协议的修改将在应用内公布。</p>";
}
