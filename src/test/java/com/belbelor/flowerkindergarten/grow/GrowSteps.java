/*
 * Helpers for the growth tests. upload posts a multipart form to StubServer's image/upload with a
 * generated JPEG and returns the url of the first entry in the reply's data. newParentHome signs a
 * parent up with the fixed password that home logs in with. home mounts external storage and
 * points API.TEMP_PATH under it before starting the app. On the login screen it creates a first
 * child when one is named, then waits until the growth tab has finished loading.
 */
package com.belbelor.flowerkindergarten.grow;

import static com.belbelor.flowerkindergarten.AppHarness.*;
import static com.belbelor.flowerkindergarten.account.Accounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.belbelor.flowerkindergarten.CreateChildActivity;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import stub.server.StubServer;

/** Grow's own steps: a multipart upload, and a parent logged in on the login screen who creates a first child there. */
final class GrowSteps {
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private GrowSteps() {}

	/** A picture uploaded as the app uploads one (multipart: token, action 2, images[0]); its url. */
	static String upload(String token) throws Exception {
		// The address is built from the running server's base URL and PREFIX, so upload only works
		// while StubServer.current() is up.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + StubServer.PREFIX + "image/upload").openConnection();
		c.setDoOutput(true);
		// The boundary "xx" must match each "--xx" separator written below and the closing
		// "--xx--".
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			String part = "--xx\r\nContent-Disposition: form-data; name=";
			// There are three parts: token, action 2, and the file images[0] named 0.jpg. Each
			// header ends with a blank line (CRLF CRLF) before its body, and each body ends with
			// CRLF.
			out.write((part + "\"token\"\r\n\r\n" + token + "\r\n" + part + "\"action\"\r\n\r\n2\r\n"
					+ part + "\"images[0]\"; filename=\"0.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(jpeg());
			out.write("\r\n--xx--\r\n".getBytes());
		}
		// Reading the input stream sends the request. The result is the url of the first key in
		// data; an empty data object makes next() throw.
		JSONObject data = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		return data.getJSONObject(data.keys().next()).getString("url");
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 64×48 RGB image, all black, encoded as JPEG. RGB is used because the JPEG writer takes
		// no alpha channel.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A new parent logs in and creates their first child (born 2020-01-01); returns the home tab. */
	static GrowUpActivity newParentHome(String mobile, String child) throws Exception {
		// The name is "家长" followed by the last four digits of an 11-digit mobile, so 13800000021
		// gives 家长0021, the author name B3 checks.
		signUp(mobile, "123456", "家长" + mobile.substring(7), 1);
		return home(mobile, child);
	}

	/** Logs in on the login screen (creating the first child when one is named); returns the loaded home tab. */
	static GrowUpActivity home(String mobile, String child) {
		// External storage is marked mounted and TEMP_PATH is set under it before the app starts,
		// so the paths the app builds at startup point into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		API.TEMP_PATH = Environment.getExternalStorageDirectory() + "/appdata/Temp/";
		NormalActivityGroup login = startApp();
		logIn(current(login), mobile, "123456");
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
		// The growth tab is found in the main screen's LocalActivityManager under the id
		// "GrowUpActivityGroup".
		GrowUpActivity home = current((GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup"));
		ImageView star = home.findViewById(R.id.star_1);
		// Three conditions together: the child role is set, the private isLoading flag read by
		// reflection is false, and the first star is drawn from star_on. A null isLoading would
		// throw when it is unboxed.
		waitFor("the timeline", () -> MyApplication.userChildRole != null && !(Boolean) ReflectionHelpers.getField(home, "isLoading")
				&& shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_on);
		return home;
	}
}
