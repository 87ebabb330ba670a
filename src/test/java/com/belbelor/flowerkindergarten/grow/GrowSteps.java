package com.belbelor.flowerkindergarten.grow;

import static com.belbelor.flowerkindergarten.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.NumberPicker;


import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.belbelor.util.API;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/** Steps of the growth-tab tests: a parent made through the app's calls, the phone's album. */
final class GrowSteps {
	private GrowSteps() {}

	/** POSTs a form ("k", v, ...) to the stand-in as the app would; returns the reply. */
	static JSONObject call(String path, Object... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(form[i + 1]), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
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

	/** A new parent logs in on the login screen and creates their first child; returns the home tab. */
	static GrowUpActivity newParentHome(String mobile, String child) throws Exception {
		signUp(mobile, "家长" + mobile.substring(7));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		API.TEMP_PATH = Environment.getExternalStorageDirectory() + "/appdata/Temp/";
		NormalActivityGroup login = startApp();
		LoginActivity screen = current(login);
		type(screen, R.id.username, mobile);
		type(screen, R.id.password, "123456");
		screen.findViewById(R.id.login).performClick();
		waitFor("create child", () -> current(login) instanceof CreateChildActivity);
		CreateChildActivity create = current(login);
		type(create, R.id.child_name_edit, child);
		create.findViewById(R.id.radioButton_girl).performClick();
		create.findViewById(R.id.child_birthday_edit).performClick();
		Dialog birthday = ShadowDialog.getLatestDialog();
		((NumberPicker) birthday.findViewById(R.id.numberpicker_year)).setValue(2020);
		birthday.findViewById(R.id.button_ok).performClick();
		create.findViewById(R.id.complete).performClick();
		MainActivity main = follow(MainActivity.class);
		GrowUpActivity home = current((GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup"));
		waitFor("the timeline", () -> MyApplication.userChildRole != null);
		return home;
	}

	/** Uploads a picture file as the app does (image/upload, action 2); returns its url. */
	static String upload(String token, byte[] jpeg) throws Exception {
		String b = "----grow";
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/image/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--" + b
					+ "\r\nContent-Disposition: form-data; name=\"images[0]\"; filename=\"0.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(jpeg);
			out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		JSONObject data = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		return data.getJSONObject(data.keys().next()).getString("url");
	}

	/** Pulls the list down (refresh) or up (more) with the finger. */
	static void pull(PullToRefreshScrollView view, boolean down) {
		if (!down) view.getRefreshableView().scrollTo(0, Integer.MAX_VALUE >> 2);
		int[] ys = down ? new int[] {100, 140, 150, 1500} : new int[] {1500, 1460, 1450, 100};
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 50, ys[1], 0));
		view.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 50, ys[2], 0));
		view.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_MOVE, 50, ys[3], 0));
		view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 50, ys[3], 0));
	}

	/** The user leaves the tab for another screen and comes back (pause, then resume, of the whole window). */
	static void comeBack(Activity screen) {
		Activity top = screen;
		while (top.getParent() != null) top = top.getParent();
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(top);
		in.callActivityOnResume(top);
	}

	/** The phone's camera answers the picture request the screen made: a photo in the file it named. */
	static void camera(Activity screen) throws Exception {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
	}

	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** Photos on the phone's storage (EXIF DateTime "yyyy:MM:dd HH:mm:ss" or null), listed in its albums. */
	static List<String> album(String album, String... exifDates) throws Exception {
		List<String> paths = new ArrayList<String>();
		Media.rows.clear();
		for (int i = 0; i < exifDates.length; i++) {
			File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + i + ".jpg");
			jpeg(f);
			if (exifDates[i] != null) {
				ExifInterface exif = new ExifInterface(f.getPath());
				exif.setAttribute(ExifInterface.TAG_DATETIME, exifDates[i]);
				exif.saveAttributes();
			}
			Media.rows.add(new Object[] {f.getPath(), album});
			paths.add(f.getPath());
		}
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		return paths;
	}

	/** The phone's media store, as far as the album screen reads it. */
	public static class Media extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
			for (Object[] row : rows) c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
