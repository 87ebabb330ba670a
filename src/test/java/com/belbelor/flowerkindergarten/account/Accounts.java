package com.belbelor.flowerkindergarten.account;

import static com.belbelor.flowerkindergarten.AppHarness.current;
import static com.belbelor.flowerkindergarten.AppHarness.follow;
import static com.belbelor.flowerkindergarten.AppHarness.newProcess;
import static com.belbelor.flowerkindergarten.AppHarness.startApp;
import static com.belbelor.flowerkindergarten.AppHarness.texts;
import static com.belbelor.flowerkindergarten.AppHarness.type;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.os.Environment;

import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.tordara.yeylsb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stub.server.StubServer;

/** Account steps other tests reuse: accounts made through the stand-in's own calls, and the login screen. */
public final class Accounts {
	private Accounts() {
	}

	/** Posts a call to the stand-in as the app does (form fields) and returns its data; fails on a refusal. */
	public static Object call(String name, Object... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + StubServer.PREFIX + name)
					.openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (reply.getInt("error") != 0) {
				throw new AssertionError(name + " refused: " + reply.getString("message"));
			}
			return reply.opt("data");
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	public static String token(String mobile, String password) throws Exception {
		return ((JSONObject) call("token/get", "mobile", mobile, "password", password, "deviceId", "test")).getString("token");
	}

	/** A parent registered with an SMS code (token/sendSMSCode, user/signin); returns the parent's token. */
	public static String signUp(String mobile, String password, String name, int gender) throws Exception {
		call("token/sendSMSCode", "mobile", mobile, "template", "1");
		call("user/signin", "role", "16", "mobile", mobile, "password", password,
				"smsCode", StubServer.lastSmsCode(mobile), "gender", gender, "name", name);
		return token(mobile, password);
	}

	/** The parent's new child (a boy), the parent its admin guardian called title; returns its stid. */
	public static int child(String token, String name, String birthday, String title) throws Exception {
		return ((JSONObject) call("student/create", "token", token, "name", name, "birthday", birthday, "gender", "1",
				"title", title)).getInt("stid");
	}

	/** A parent account with one child of that name; returns the parent's token. */
	public static String parent(String mobile, String password, String child) throws Exception {
		String token = signUp(mobile, password, "家长" + mobile.substring(7), 2);
		if (child != null) {
			child(token, child, "2020-05-01", "妈妈");
		}
		return token;
	}

	/** A school registered by its director (first district of each level); returns the director's token. */
	public static String director(String mobile, String password, String school) throws Exception {
		return director(mobile, password, "园长" + mobile.substring(7), school);
	}

	/** A school registered by its director of that name; returns the director's token. */
	public static String director(String mobile, String password, String name, String school) throws Exception {
		JSONObject d = (JSONObject) call("client/listDistricts");
		String province = first(d, "0"), city = first(d, province), county = first(d, city);
		call("token/sendSMSCode", "mobile", mobile, "template", "2");
		call("school/create", "name", school, "province", province, "city", city, "county", county,
				"uName", name, "mobile", mobile, "smsCode", StubServer.lastSmsCode(mobile),
				"regCode", "REG", "password", password);
		return token(mobile, password);
	}

	/** A teacher recruited by that director, who then sets a password as "forgot password" does; returns its token. */
	public static String teacher(String directorToken, String mobile, String password, String name) throws Exception {
		call("user/recruit", "token", directorToken, "mobile", mobile, "name", name, "role", "8");
		call("token/sendSMSCode", "mobile", mobile, "template", "3");
		call("user/resetPasswd", "mobile", mobile, "password", password, "smsCode", StubServer.lastSmsCode(mobile));
		return token(mobile, password);
	}

	/** Fills in the login screen and taps its login button. */
	public static void logIn(LoginActivity screen, String mobile, String password) {
		type(screen, R.id.username, mobile);
		type(screen, R.id.password, password);
		screen.findViewById(R.id.login).performClick();
	}

	/** A class (grade 2) of the director's school taught by those teachers; returns its cid. */
	public static int clazz(String directorToken, String name, String... teacherTokens) throws Exception {
		Object[] fields = new Object[6 + 2 * teacherTokens.length];
		System.arraycopy(new Object[] {"token", directorToken, "cgid", 2, "name", name}, 0, fields, 0, 6);
		for (int i = 0; i < teacherTokens.length; i++) {
			fields[6 + 2 * i] = "uids[" + i + "]";
			fields[7 + 2 * i] = uid(teacherTokens[i]);
		}
		return ((JSONObject) call("clasx/create", fields)).getInt("cid");
	}

	public static int uid(String token) throws Exception {
		return ((JSONObject) call("user/get", "token", token)).getInt("uid");
	}

	/** The parent's child asks to join the class (gate/create); returns the request's id. */
	public static int apply(String parentToken, int cid) throws Exception {
		return ((JSONObject) call("gate/create", "token", parentToken, "cid", cid)).getInt("cgid");
	}

	/** The parent's child joins the class: it applies and a teacher of the class lets it in (gate/pass). */
	public static void join(String parentToken, int cid, String teacherToken) throws Exception {
		call("gate/pass", "token", teacherToken, "cgid", apply(parentToken, cid));
	}

	/** Starts the app with no saved login, logs in through the login screen and returns the main screen it reaches. */
	public static MainActivity login(String mobile, String password) {
		MyApplication.mSharedPreferences.edit().clear().commit();
		logIn(current(startApp()), mobile, password);
		return follow(MainActivity.class);
	}

	/** As login, on a phone where the app was not running (no school, class or child known yet). */
	public static MainActivity loginInNewProcess(String mobile, String password) {
		newProcess();
		return login(mobile, password);
	}

	/** The screen on top of the main screen's current tab. */
	public static <T extends Activity> T home(MainActivity main) {
		return current((ActivityGroup) current(main));
	}

	/** The screen on top of that tab of the main screen (0 home, 1 class, 2 study, 3 me). */
	public static <T extends Activity> T tab(MainActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		return home(main);
	}

	/** Whether some visible text of the screen contains that text. */
	public static boolean shows(Activity screen, String text) {
		return texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
	}

	/** The user leaves for another screen and comes back: the screen pauses and resumes. */
	public static void comeBack(Activity screen) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
	}

	/** Taps OK on the alert dialog shown last. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** n pictures in the phone's camera folder (the host's part); the app's temp folder on the same storage. */
	public static List<String> picturesOnPhone(int n) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		API.TEMP_PATH = new File(Environment.getExternalStorageDirectory(), "appdata/Temp").getPath();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", f);
			paths.add(f.getPath());
		}
		return paths;
	}

	private static String first(JSONObject districts, String key) throws Exception {
		JSONArray level = districts.getJSONArray(key);
		return level.getJSONObject(0).getString("did");
	}
}
