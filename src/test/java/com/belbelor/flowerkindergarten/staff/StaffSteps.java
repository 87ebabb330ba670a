package com.belbelor.flowerkindergarten.staff;

import static com.belbelor.flowerkindergarten.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps of this package: lists, dialogs, contacts. */
final class StaffSteps {
	private StaffSteps() {}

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
		Accounts.confirm();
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
