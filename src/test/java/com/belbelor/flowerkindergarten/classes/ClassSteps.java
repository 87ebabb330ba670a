package com.belbelor.flowerkindergarten.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/** Accounts, classes and join requests made through the stand-in's own calls, and logging in through the app. */
final class ClassSteps {
	static final String PASSWORD = "abc123";

	private ClassSteps() {
	}

	/** POSTs to /v1.2/<path> with token and fields (name, value, ...); the reply's data, or a failure. */
	static Object call(String token, String path, Object... fields) throws Exception {
		StringBuilder body = new StringBuilder("deviceId=test");
		if (token != null) {
			body.append("&token=").append(token);
		}
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(path + ": " + reply.optString("message"), 0, reply.getInt("error"));
		return reply.opt("data");
	}

	static String token(String mobile) throws Exception {
		return ((JSONObject) call(null, "token/get", "mobile", mobile, "password", PASSWORD)).getString("token");
	}

	/** A director and their new school; returns the director's token. */
	static String director(String mobile, String name, String school) throws Exception {
		JSONObject d = (JSONObject) call(null, "client/listDistricts");
		int province = d.getJSONArray("0").getJSONObject(0).getInt("did");
		int city = d.getJSONArray("" + province).getJSONObject(0).getInt("did");
		int county = d.getJSONArray("" + city).getJSONObject(0).getInt("did");
		call(null, "token/sendSMSCode", "mobile", mobile);
		call(null, "school/create", "name", school, "province", province, "city", city, "county", county,
				"uName", name, "mobile", mobile, "password", PASSWORD, "regCode", "REG",
				"smsCode", StubServer.lastSmsCode(mobile));
		return token(mobile);
	}

	/** A teacher recruited by the director, who then sets a password by SMS code; returns the uid. */
	static int teacher(String director, String mobile, String name) throws Exception {
		int uid = ((JSONObject) call(director, "user/recruit", "mobile", mobile, "name", name, "role", 8)).getInt("uid");
		call(null, "token/sendSMSCode", "mobile", mobile);
		call(null, "user/resetPasswd", "mobile", mobile, "password", PASSWORD, "smsCode", StubServer.lastSmsCode(mobile));
		return uid;
	}

	/** A class (grade 2) taught by the given teachers; returns its cid. */
	static int clazz(String director, String name, int... teachers) throws Exception {
		Object[] fields = new Object[4 + 2 * teachers.length];
		fields[0] = "cgid";
		fields[1] = 2;
		fields[2] = "name";
		fields[3] = name;
		for (int i = 0; i < teachers.length; i++) {
			fields[4 + 2 * i] = "uids[" + i + "]";
			fields[5 + 2 * i] = teachers[i];
		}
		return ((JSONObject) call(director, "clasx/create", fields)).getInt("cid");
	}

	/** A parent's account, signed up with an SMS code; returns the parent's token. */
	static String account(String mobile, String name) throws Exception {
		call(null, "token/sendSMSCode", "mobile", mobile);
		call(null, "user/signin", "role", 16, "mobile", mobile, "password", PASSWORD, "name", name, "gender", 2,
				"smsCode", StubServer.lastSmsCode(mobile));
		return token(mobile);
	}

	/** A parent with a child (the parent its admin guardian, called title); returns the parent's token. */
	static String parent(String mobile, String name, String child, String title) throws Exception {
		String token = account(mobile, name);
		call(token, "student/create", "name", child, "birthday", "2021-03-04", "gender", 1, "title", title);
		return token;
	}

	/** The parent's child asks to join the class; returns the request's id. */
	static int apply(String parent, int cid) throws Exception {
		return ((JSONObject) call(parent, "gate/create", "cid", cid)).getInt("cgid");
	}

	/** The parent's child joins the class: it applies and a teacher of the class lets it in. */
	static void join(String parent, int cid, String teacher) throws Exception {
		call(teacher, "gate/pass", "cgid", apply(parent, cid));
	}

	/** The app from its start: the login screen, then the main screen (the last user logged out, as the app does it). */
	static MainActivity logIn(String mobile) {
		MyApplication.mSharedPreferences.edit().putString("password", "").putBoolean("remember", false).commit();
		LoginActivity login = AppHarness.current(AppHarness.startApp());
		AppHarness.type(login, R.id.username, mobile);
		AppHarness.type(login, R.id.password, PASSWORD);
		login.loginClick(null);
		return AppHarness.follow(MainActivity.class);
	}

	/** Logs in and opens the class tab once the user's tie to their child (if any) is known. */
	static ClassActivity classTab(String mobile, int childRole) {
		MainActivity main = logIn(mobile);
		if (childRole > 0) {
			AppHarness.waitFor("the tie to the child", () -> MyApplication.userChildRole != null
					&& MyApplication.userChildRole.optInt("role") == childRole);
		}
		main.getTabHost().setCurrentTab(1);
		return AppHarness.current((ActivityGroup) main.getCurrentActivity());
	}

	/** The next screen the app started (null when none). */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The name of the next screen the app starts, running the app's main-thread tasks one at a time up to it. */
	static String nextScreen() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		Intent started;
		while ((started = next()) == null) {
			assertTrue("a screen to start", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		return started.getComponent().getClassName();
	}
}
