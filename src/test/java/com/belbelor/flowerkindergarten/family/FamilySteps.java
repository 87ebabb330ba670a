package com.belbelor.flowerkindergarten.family;

import static com.belbelor.flowerkindergarten.AppHarness.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.tordara.yeylsb.R;

import org.robolectric.shadows.ShadowDialog;

/** Steps of the family tests: parents made through the stand-in's calls, logged in through the app's screens. */
final class FamilySteps {
	static final String PASSWORD = "pass123";

	/** A parent registered with an SMS code (token/sendSMSCode, user/signin); returns the parent's token. */
	static String parent(String mobile, String name) throws Exception {
		return Accounts.signUp(mobile, PASSWORD, name, 1);
	}

	/**
	 * Logs in through the login screen on a fresh phone; a parent with no child creates
	 * {@code newChild} in CreateChildActivity on the way. Returns the main screen.
	 */
	static MainActivity login(String mobile, String newChild) {
		MyApplication.mSharedPreferences.edit().clear().commit();
		NormalActivityGroup group = startApp();
		Accounts.logIn(current(group), mobile, PASSWORD);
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

	/** Waits until the app's spinner (the latest progress dialog) is gone. */
	static void idle() {
		waitFor("the spinner", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}
}
