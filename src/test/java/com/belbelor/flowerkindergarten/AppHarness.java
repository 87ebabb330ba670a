package com.belbelor.flowerkindergarten;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/** Runs the app under Robolectric against the stand-in back end, as a person would use it. */
@RunWith(AppRunner.class)
public abstract class AppHarness {

	@Before
	public void startServer() throws Exception {
		synchronized (StubServer.class) {
			if (StubServer.current() == null) {
				StubServer.start(Integer.getInteger("stub.port", 18765));
			}
		}
		StubServer.reset();
		newProcess(); // each test is a phone where the app starts anew
	}

	/** The app's login statics as a new process has them; Robolectric keeps them from one test to the next. */
	public static void newProcess() {
		MyApplication.currentChild = null;
		MyApplication.userChildRole = null;
		MyApplication.currentClass = null;
		MyApplication.currentSchool = null;
	}

	/** Lets the main looper run until the condition holds (the app's HTTP callbacks arrive there). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the looper settle for a moment, for calls whose effect is that nothing changes. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		waitFor("settling", () -> System.currentTimeMillis() > end);
	}

	/** The app's start: its application class is made by Robolectric from the manifest, then the launcher. */
	public static NormalActivityGroup startApp() {
		return Robolectric.buildActivity(NormalActivityGroup.class).setup().get();
	}

	/** The embedded screen on top of a group. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T current(ActivityGroup group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	/** The next activity the app started, built as Android would start it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> expected) {
		Intent[] found = new Intent[1];
		waitFor("start of " + expected.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(expected, found[0]).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Every visible text on the screen, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				out.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
