package com.belbelor.flowerkindergarten.account;

import static com.belbelor.flowerkindergarten.AppHarness.current;
import static com.belbelor.flowerkindergarten.AppHarness.follow;
import static com.belbelor.flowerkindergarten.AppHarness.startApp;
import static com.belbelor.flowerkindergarten.AppHarness.type;

import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.tordara.yeylsb.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/** Account steps other tests reuse: accounts made through the stand-in's own calls, and the login screen. */
public final class Accounts {
	private Accounts() {
	}

	/** Posts a call to the stand-in as the app does (form fields) and returns its data; fails on a refusal. */
	public static Object call(String name, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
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

	/** A parent account with one child of that name; returns the parent's token. */
	public static String parent(String mobile, String password, String child) throws Exception {
		call("token/sendSMSCode", "mobile", mobile, "template", "1");
		call("user/signin", "role", "16", "mobile", mobile, "password", password,
				"smsCode", StubServer.lastSmsCode(mobile), "gender", "2", "name", "家长" + mobile.substring(7));
		String token = token(mobile, password);
		if (child != null) {
			call("student/create", "token", token, "name", child, "birthday", "2020-05-01", "gender", "1", "title", "妈妈");
		}
		return token;
	}

	/** A school registered by its director (first district of each level); returns the director's token. */
	public static String director(String mobile, String password, String school) throws Exception {
		JSONObject d = (JSONObject) call("client/listDistricts");
		String province = first(d, "0"), city = first(d, province), county = first(d, city);
		call("token/sendSMSCode", "mobile", mobile, "template", "2");
		call("school/create", "name", school, "province", province, "city", city, "county", county,
				"uName", "园长" + mobile.substring(7), "mobile", mobile, "smsCode", StubServer.lastSmsCode(mobile),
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

	/** Starts the app with no saved login, logs in through the login screen and returns the main screen it reaches. */
	public static MainActivity login(String mobile, String password) {
		MyApplication.mSharedPreferences.edit().clear().commit();
		logIn(current(startApp()), mobile, password);
		return follow(MainActivity.class);
	}

	private static String first(JSONObject districts, String key) throws Exception {
		JSONArray level = districts.getJSONArray(key);
		return level.getJSONObject(0).getString("did");
	}
}
