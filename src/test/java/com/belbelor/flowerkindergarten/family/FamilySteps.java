package com.belbelor.flowerkindergarten.family;

import static com.belbelor.flowerkindergarten.AppHarness.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/** Steps of the family tests: parents made through the stand-in's calls, logged in through the app's screens. */
final class FamilySteps {
	static final String PASSWORD = "pass123";

	/** A POST to the stand-in as the app makes it; the reply's data (fails on a refusal). */
	static Object call(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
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

	/** A parent registered with an SMS code (token/sendSMSCode, user/signin). */
	static void parent(String mobile, String name) throws Exception {
		call("token/sendSMSCode", "mobile", mobile, "template", "1");
		call("user/signin", "role", "16", "mobile", mobile, "password", PASSWORD, "name", name, "gender", "1",
				"smsCode", StubServer.lastSmsCode(mobile));
	}

	/** A token of that parent (token/get), for making data through the calls. */
	static String token(String mobile) throws Exception {
		return ((JSONObject) call("token/get", "appId", "1", "mobile", mobile, "password", PASSWORD, "deviceId", "setup"))
				.getString("token");
	}

	/**
	 * Logs in through the login screen on a fresh phone; a parent with no child creates
	 * {@code newChild} in CreateChildActivity on the way. Returns the main screen.
	 */
	static MainActivity login(String mobile, String newChild) {
		MyApplication.mSharedPreferences.edit().clear().commit();
		NormalActivityGroup group = startApp();
		LoginActivity login = current(group);
		type(login, R.id.username, mobile);
		type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		if (newChild != null) {
			waitFor("create child", () -> current(group) instanceof CreateChildActivity);
			CreateChildActivity create = current(group);
			idle();
			type(create, R.id.child_name_edit, newChild);
			create.findViewById(R.id.child_birthday_edit).performClick();
			Dialog date = ShadowDialog.getLatestDialog();
			date.findViewById(R.id.button_ok).performClick();
			create.findViewById(R.id.radioButton_boy).performClick();
			create.findViewById(R.id.complete).performClick();
		}
		return follow(MainActivity.class);
	}

	/** The embedded screen of a main-screen tab. */
	static <T extends Activity> T tab(MainActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		return current((ActivityGroup) main.getCurrentActivity());
	}

	/** Waits until the app's spinner (the latest progress dialog) is gone. */
	static void idle() {
		waitFor("the spinner", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}
}
