package com.belbelor.flowerkindergarten.lesson;

import static com.belbelor.flowerkindergarten.AppHarness.current;
import static com.belbelor.flowerkindergarten.AppHarness.follow;
import static com.belbelor.flowerkindergarten.AppHarness.settle;
import static com.belbelor.flowerkindergarten.AppHarness.startApp;
import static com.belbelor.flowerkindergarten.AppHarness.type;
import static com.belbelor.flowerkindergarten.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.classOfSchool.LessonActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stub.server.Clazz;
import stub.server.Store;
import stub.server.StubServer;

/** Steps of the lesson and menu tests: accounts and a class through the stand-in, and the two screens' lists. */
final class LessonSteps {
	private LessonSteps() {}

	static final int[] DAYS = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday};

	/** Today as the screens count it: 0 Monday ... 6 Sunday. */
	static int today() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** A form POST to the stand-in; the reply's data (the test fails on a refusal). */
	static JSONObject call(String path, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "/v1.2/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(path + ": " + reply.optString("message"), 0, reply.getInt("error"));
			return reply.optJSONObject("data");
		}
	}

	/** A director registers a school (with an SMS code) and gets password "123456". */
	static void director(String mobile) throws Exception {
		call("token/sendSMSCode", "mobile", mobile);
		call("school/create", "name", "小花幼儿园", "province", "110000", "city", "110100", "county", "110105",
				"uName", "王园长", "mobile", mobile, "smsCode", StubServer.lastSmsCode(mobile), "regCode", "R1",
				"password", "123456");
	}

	/** The director recruits a teacher, who sets password "123456" through "forgot password". */
	static void teacher(String directorMobile, String mobile) throws Exception {
		String token = call("token/get", "mobile", directorMobile, "password", "123456").getString("token");
		call("user/recruit", "token", token, "mobile", mobile, "name", "李老师", "role", "8");
		call("token/sendSMSCode", "mobile", mobile);
		call("user/resetPasswd", "mobile", mobile, "password", "123456", "smsCode", StubServer.lastSmsCode(mobile));
	}

	/** Stand-in for clasx/create (another branch): a class of the director's school taught by these teachers. */
	static void newClass(String directorMobile, String... teacherMobiles) {
		Store store = StubServer.current().store();
		synchronized (store) {
			Clazz c = new Clazz();
			c.cid = store.nextId("cid");
			c.scid = store.accountByMobile(directorMobile).scid;
			c.cgid = 1;
			c.name = "大一班";
			c.created = Store.now();
			for (String m : teacherMobiles) c.teachers.add(store.accountByMobile(m).uid);
			store.classes.put(c.cid, c);
		}
	}

	/** Logs in through the login screen; the main screen that follows. */
	static MainActivity login(String mobile) {
		LoginActivity login = current(startApp());
		type(login, R.id.username, mobile);
		type(login, R.id.password, "123456");
		login.findViewById(R.id.login).performClick();
		return follow(MainActivity.class);
	}

	/** Taps the weekday after today's (Monday to Friday). */
	static void otherDay(Activity screen) {
		screen.findViewById(DAYS[(today() + 1) % 5]).performClick();
		settle();
	}

	/** The class tab's lesson tile, then the lesson screen once this week has arrived. */
	static LessonActivity openLessons(MainActivity main) {
		main.getTabHost().setCurrentTab(1);
		ClassActivityGroup group = (ClassActivityGroup) main.getLocalActivityManager().getActivity("ClassActivityGroup");
		ClassActivity tab = current(group);
		tab.findViewById(R.id.class_layout_form).performClick();
		LessonActivity lesson = follow(LessonActivity.class);
		ExpandableListView list = lesson.findViewById(R.id.lesson_list);
		waitFor("this week's lessons", () -> list.isGroupExpanded(0));
		return lesson;
	}

	/** Taps a group's add button and picks the course at {@code item} or (-1) types {@code typed}. */
	static void add(Activity screen, int groupPos, int item, String typed) {
		AlertDialog[] picker = new AlertDialog[1];
		waitFor("the list to pick from", () -> {
			buttons(screen, R.id.add).get(groupPos).performClick();
			picker[0] = ShadowAlertDialog.getLatestAlertDialog();
			if (picker[0].getListView().getAdapter().getCount() > item + 1) return true;
			picker[0].dismiss();
			return false;
		});
		shadowOf(picker[0]).clickOnItem(item < 0 ? picker[0].getListView().getAdapter().getCount() - 1 : item);
		if (item < 0) {
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) edit.findViewById(R.id.edit_one)).setText(typed);
			edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		settle();
	}

	static void deleteRow(Activity screen, int row) {
		buttons(screen, R.id.delete).get(row).performClick();
		settle();
	}

	static void save(Activity screen) {
		screen.findViewById(R.id.save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("saved", screen::isFinishing);
	}

	/** The buttons with that id in the list's rows, top to bottom. */
	static List<View> buttons(Activity screen, int id) {
		List<View> out = new ArrayList<>();
		ExpandableListView list = screen.findViewById(screen instanceof LessonActivity ? R.id.lesson_list : R.id.meal_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View b = list.getChildAt(i).findViewById(id);
			if (b != null) out.add(b);
		}
		return out;
	}

	/** The titles of the list's rows (not the group headers), top to bottom. */
	static List<String> rows(Activity screen) {
		List<String> out = new ArrayList<>();
		for (View delete : buttons(screen, R.id.delete)) {
			out.add(((TextView) ((View) delete.getParent()).findViewById(R.id.title)).getText().toString());
		}
		return out;
	}
}
