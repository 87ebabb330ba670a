package com.belbelor.flowerkindergarten.staff;

import static com.belbelor.flowerkindergarten.AppHarness.current;
import static com.belbelor.flowerkindergarten.AppHarness.follow;
import static com.belbelor.flowerkindergarten.AppHarness.type;
import static com.belbelor.flowerkindergarten.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;

import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.AppHarness;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/** Steps of this package: accounts through the stand-in's calls, login through the app, lists, dialogs, contacts. */
final class StaffSteps {
	private StaffSteps() {}

	/** A call to the stand-in as the app makes it (form fields k1, v1, k2, v2...); its reply. */
	static JSONObject call(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + StubServer.PREFIX + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A director registers a school with an SMS code; the password is "secret". */
	static void registerSchool(String mobile) throws Exception {
		call("token/sendSMSCode", "mobile", mobile, "template", "2");
		call("school/create", "name", "向日葵幼儿园", "province", "110000", "city", "110100", "county", "110105",
				"uName", "王园长", "mobile", mobile, "smsCode", StubServer.lastSmsCode(mobile), "regCode", "REG1",
				"password", "secret");
	}

	/** The token of a login through the stand-in's call. */
	static String token(String mobile, String password) throws Exception {
		return call("token/get", "mobile", mobile, "password", password, "deviceId", "test").getJSONObject("data").getString("token");
	}

	/** Logs in through the login screen; the home tab's screen (a director's: NewLeaderHomeActivity). */
	static <T extends Activity> T logIn(String mobile, String password) {
		NormalActivityGroup group = AppHarness.startApp();
		LoginActivity login = current(group);
		type(login, R.id.username, mobile);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		MainActivity main = follow(MainActivity.class);
		return current((ActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup"));
	}

	/** The next started activity, built as Android starts it; its controller, for pause and resume. */
	static <T extends Activity> ActivityController<T> open(Class<T> expected) {
		Intent[] found = new Intent[1];
		waitFor("start of " + expected.getSimpleName(), () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(expected.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return Robolectric.buildActivity(expected, found[0]).setup();
	}

	/** A row of an expandable list at a packed position, as its adapter makes it for the screen. */
	static View row(ExpandableListView list, long packed) {
		return list.getAdapter().getView(list.getFlatListPosition(packed), null, list);
	}

	/** The texts of every row of a list, scrolled or not. */
	static List<String> listTexts(ExpandableListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(AppHarness.texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** A long press on a row of an expandable list, as the list reports it. */
	static void longPress(ExpandableListView list, long packed) {
		int flat = list.getFlatListPosition(packed);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, packed), flat, list.getItemIdAtPosition(flat));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into a field of the dialog shown last and taps its OK button. */
	static void fillDialog(int id1, String text1, int id2, String text2) {
		AlertDialog d = dialog();
		((android.widget.EditText) d.findViewById(id1)).setText(text1);
		if (id2 != 0) {
			((android.widget.EditText) d.findViewById(id2)).setText(text2);
		}
		ok();
	}

	/** Taps OK on the dialog shown last (its handler runs on the main looper). */
	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The phone's contacts book with one contact; the picker answers with that contact's Uri. */
	static Intent pickContact(String name, String number) {
		Contacts.name = name;
		Contacts.number = number;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
	}

	/** The host's contacts provider: one contact (id 7) with one phone. */
	public static class Contacts extends ContentProvider {
		static String name;
		static String number;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				c.addRow(new Object[] {"7", "1"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
			c.addRow(new Object[] {number, name});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
