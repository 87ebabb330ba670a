package com.belbelor.flowerkindergarten.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;


/** A school and its class, logging in, pulling lists, and the phone's photos for the notice and album tests. */
final class Steps {
	static final String PASSWORD = "secret1";
	static final String DIRECTOR = "13800000001", TEACHER = "13800000002", PARENT = "13800000003";

	/** A school with its director, and a class with a teacher and a parent's child, all through the stand-in's calls. */
	static void school() throws Exception {
		String director = Accounts.director(DIRECTOR, PASSWORD, "花朵幼儿园");
		String teacher = Accounts.teacher(director, TEACHER, PASSWORD, "李老师");
		String parent = Accounts.parent(PARENT, PASSWORD, "张小花");
		Accounts.join(parent, Accounts.clazz(director, "小一班", teacher), teacher);
	}

	static String token(String mobile) throws Exception {
		return Accounts.token(mobile, PASSWORD);
	}

	/** A call to the stand-in as the app makes it; its data (it must succeed). */
	static JSONObject call(String path, String token, String... fields) {
		String[] all = Arrays.copyOf(new String[] {"token", token, "deviceId", "test"}, 4 + fields.length);
		System.arraycopy(fields, 0, all, 4, fields.length);
		return (JSONObject) Accounts.call(path, all);
	}

	/** Logs in through the app's login screen; returns the screen of the main tab (0 home, 1 class). */
	static <T extends Activity> T login(String mobile, int tab) {
		return Accounts.tab(Accounts.login(mobile, PASSWORD), tab);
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
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY).paths = Accounts.picturesOnPhone(n);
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
