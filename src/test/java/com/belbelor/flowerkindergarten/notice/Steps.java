package com.belbelor.flowerkindergarten.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.util.API;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import stub.server.Clazz;
import stub.server.Store;
import stub.server.StubServer;

/** Accounts, a class and the phone's photos for the notice and album tests. */
final class Steps {
	static final String PASSWORD = "secret1";
	static final String DIRECTOR = "13800000001", TEACHER = "13800000002", PARENT = "13800000003";

	/** A school with its director, a teacher and a parent whose child are in one class. */
	static void school() throws Exception {
		call("token/sendSMSCode", "", "mobile", DIRECTOR);
		JSONObject school = call("school/create", "", "name", "花朵幼儿园", "province", "110000", "city", "110100",
				"county", "110101", "uName", "王园长", "mobile", DIRECTOR, "smsCode", StubServer.lastSmsCode(DIRECTOR),
				"regCode", "REG", "password", PASSWORD).getJSONObject("data");
		int teacher = call("user/recruit", token(DIRECTOR), "mobile", TEACHER, "name", "李老师", "role", "8")
				.getJSONObject("data").getInt("uid");
		call("token/sendSMSCode", "", "mobile", TEACHER);
		call("user/resetPasswd", "", "mobile", TEACHER, "password", PASSWORD, "smsCode", StubServer.lastSmsCode(TEACHER));
		call("token/sendSMSCode", "", "mobile", PARENT);
		call("user/signin", "", "role", "16", "mobile", PARENT, "password", PASSWORD, "name", "张妈妈",
				"smsCode", StubServer.lastSmsCode(PARENT));
		int stid = call("student/create", token(PARENT), "name", "张小花", "birthday", "2020-03-01", "gender", "2", "title", "妈妈")
				.getJSONObject("data").getInt("stid");
		// The class and its membership straight in the stand-in's store (clasx/create is written elsewhere).
		Store store = StubServer.current().store();
		synchronized (store) {
			Clazz c = new Clazz();
			c.cid = store.nextId("cid");
			c.scid = school.getInt("scid");
			c.cgid = 2;
			c.name = "小一班";
			c.teachers.add(teacher);
			c.created = Store.now();
			store.classes.put(c.cid, c);
			store.students.get(stid).cid = c.cid;
		}
	}

	static String token(String mobile) throws Exception {
		return call("token/get", "", "mobile", mobile, "password", PASSWORD).getJSONObject("data").getString("token");
	}

	/** A call to the stand-in as the app makes it; it must succeed. */
	static JSONObject call(String path, String token, String... kv) throws Exception {
		StringBuilder body = new StringBuilder("token=" + token + "&deviceId=test");
		for (int i = 0; i < kv.length; i += 2) {
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(reply.toString(), 0, reply.getInt("error"));
		return reply;
	}

	/** Logs in through the app's login screen; returns the screen of the main tab (0 home, 1 class). */
	static <T extends Activity> T login(String mobile, int tab) {
		NormalActivityGroup group = AppHarness.startApp();
		LoginActivity login = AppHarness.current(group);
		AppHarness.type(login, R.id.username, mobile);
		AppHarness.type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.login).performClick();
		MainActivity main = AppHarness.follow(MainActivity.class);
		main.getTabHost().setCurrentTab(tab);
		return AppHarness.current((ActivityGroup) main.getCurrentActivity());
	}

	/** The screen comes back to the front (after the one it opened has finished). */
	static void resume(Activity activity) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
	}

	/** The user pulls the screen's list up for more. */
	@SuppressWarnings("unchecked")
	static void pullUp(Activity screen) throws Exception {
		PullToRefreshScrollView view = screen.findViewById(R.id.pullToRefreshScrollView);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ScrollView>) listener.get(view)).onPullUpToRefresh(view);
	}

	/** A finished screen is destroyed, as Android does after finish(). */
	static void destroy(Activity activity) {
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
	}

	/**
	 * The phone's photos (the host's part): n pictures in the camera folder, as rows of the
	 * MediaStore; the app's temp folder on the same storage.
	 */
	static void photosOnPhone(int n) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		API.TEMP_PATH = new File(Environment.getExternalStorageDirectory(), "appdata/Temp").getPath();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", f);
			paths.add(f.getPath());
		}
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY).paths = paths;
	}

	/** The phone's media store, as far as the chooser asks it: one row (path, folder) per picture. */
	public static class MediaRows extends ContentProvider {
		List<String> paths;

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
			for (String path : paths) rows.addRow(new Object[] {path, "Camera"});
			return rows;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** From a screen's add-photo slot: the phone's albums, then the pictures of the first one. */
	static ChooseImageActivity choose() {
		ChooseAlbumActivity albums = AppHarness.follow(ChooseAlbumActivity.class);
		ListView list = albums.findViewById(R.id.album_list);
		AppHarness.waitFor("the phone's albums", () -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		ChooseImageActivity images = AppHarness.follow(ChooseImageActivity.class);
		shadowOf((GridView) images.findViewById(R.id.child_grid)).populateItems();
		return images;
	}

	/** Taps the first n pictures of the chooser. */
	static void select(ChooseImageActivity images, int n) {
		GridView grid = images.findViewById(R.id.child_grid);
		for (int i = 0; i < n; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
	}

	/** From a screen's add-photo slot: the first n pictures of the first album, done. */
	static void pick(int n) {
		ChooseImageActivity images = choose();
		select(images, n);
		images.findViewById(R.id.choose_complete).performClick();
	}
}
