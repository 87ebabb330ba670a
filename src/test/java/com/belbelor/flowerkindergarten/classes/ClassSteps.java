package com.belbelor.flowerkindergarten.classes;

import static com.belbelor.flowerkindergarten.AppHarness.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Parents with a child, the class tab, and the screens the app starts next. */
final class ClassSteps {
	static final String PASSWORD = "abc123";

	private ClassSteps() {
	}

	/** A parent with a child (the parent its admin guardian, called title); returns the parent's token. */
	static String parent(String mobile, String name, String child, String title) throws Exception {
		String token = Accounts.signUp(mobile, PASSWORD, name, 2);
		Accounts.child(token, child, "2021-03-04", title);
		return token;
	}

	/** Logs in and opens the class tab once the user's tie to their child (if any) is known. */
	static ClassActivity classTab(String mobile, int childRole) {
		MainActivity main = Accounts.login(mobile, PASSWORD);
		if (childRole > 0) {
			waitFor("the tie to the child", () -> MyApplication.userChildRole != null
					&& MyApplication.userChildRole.optInt("role") == childRole);
		}
		return Accounts.tab(main, 1);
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
