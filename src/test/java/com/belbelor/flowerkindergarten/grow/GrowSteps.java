package com.belbelor.flowerkindergarten.grow;

import static com.belbelor.flowerkindergarten.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.belbelor.util.API;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/** Parents made through the app's calls and logged in on the login screen. */
final class GrowSteps {
	private GrowSteps() {}

	/** POSTs a form ("k", v, ...) to the stand-in as the app does; with a byte[] value, as a multipart file. */
	static JSONObject call(String path, Object... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		boolean multipart = form[form.length - 1] instanceof byte[];
		c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=xx" : "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			for (int i = 0; i < form.length; i += 2) {
				if (!multipart) {
					out.write(((i == 0 ? "" : "&") + form[i] + "=" + URLEncoder.encode(String.valueOf(form[i + 1]), "UTF-8")).getBytes());
				} else if (form[i + 1] instanceof byte[]) {
					out.write(("--xx\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"; filename=\"0.jpg\"\r\n\r\n").getBytes());
					out.write((byte[]) form[i + 1]);
					out.write("\r\n--xx--\r\n".getBytes());
				} else {
					out.write(("--xx\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers a parent (token/sendSMSCode, user/signin) and returns a token of theirs. */
	static String signUp(String mobile, String name) throws Exception {
		call("token/sendSMSCode", "mobile", mobile, "template", 1);
		call("user/signin", "role", 16, "mobile", mobile, "password", "123456",
				"smsCode", StubServer.lastSmsCode(mobile), "gender", 1, "name", name);
		return call("token/get", "mobile", mobile, "password", "123456").getJSONObject("data").getString("token");
	}

	/** A new parent logs in and creates their first child (born 2020-01-01); returns the home tab. */
	static GrowUpActivity newParentHome(String mobile, String child) throws Exception {
		signUp(mobile, "家长" + mobile.substring(7));
		return home(mobile, child);
	}

	/** Logs in on the login screen (creating the first child when one is named); returns the loaded home tab. */
	static GrowUpActivity home(String mobile, String child) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		API.TEMP_PATH = Environment.getExternalStorageDirectory() + "/appdata/Temp/";
		NormalActivityGroup login = startApp();
		LoginActivity screen = current(login);
		type(screen, R.id.username, mobile);
		type(screen, R.id.password, "123456");
		screen.findViewById(R.id.login).performClick();
		if (child != null) {
			waitFor("create child", () -> current(login) instanceof CreateChildActivity);
			CreateChildActivity create = current(login);
			type(create, R.id.child_name_edit, child);
			create.findViewById(R.id.radioButton_girl).performClick();
			create.findViewById(R.id.child_birthday_edit).performClick();
			Dialog birthday = ShadowDialog.getLatestDialog();
			((NumberPicker) birthday.findViewById(R.id.numberpicker_year)).setValue(2020);
			birthday.findViewById(R.id.button_ok).performClick();
			create.findViewById(R.id.complete).performClick();
		}
		MainActivity main = follow(MainActivity.class);
		GrowUpActivity home = current((GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup"));
		ImageView star = home.findViewById(R.id.star_1);
		waitFor("the timeline", () -> MyApplication.userChildRole != null && !(Boolean) ReflectionHelpers.getField(home, "isLoading")
				&& shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_on);
		return home;
	}

	/** The user leaves for another screen and comes back: the whole window pauses and resumes. */
	static void comeBack(Activity screen) {
		while (screen.getParent() != null) screen = screen.getParent();
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
	}
}
