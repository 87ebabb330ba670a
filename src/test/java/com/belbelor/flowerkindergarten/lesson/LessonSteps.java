package com.belbelor.flowerkindergarten.lesson;

import static com.belbelor.flowerkindergarten.AppHarness.current;
import static com.belbelor.flowerkindergarten.AppHarness.follow;
import static com.belbelor.flowerkindergarten.AppHarness.settle;
import static com.belbelor.flowerkindergarten.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.classOfSchool.LessonActivity;
import com.tordara.yeylsb.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Steps of the lesson and menu tests: a class through the stand-in, and the two screens' lists. */
final class LessonSteps {
	private LessonSteps() {}

	static final int[] DAYS = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday};

	/** Today as the screens count it: 0 Monday ... 6 Sunday. */
	static int today() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** A director's school with the teacher 李老师 and their class 大一班, made through the stand-in's calls. */
	static void schoolWithClass(String directorMobile, String teacherMobile) throws Exception {
		String director = Accounts.director(directorMobile, "123456", "王园长", "小花幼儿园");
		Accounts.clazz(director, "大一班", Accounts.teacher(director, teacherMobile, "123456", "李老师"));
	}

	/** Logs in through the login screen; the main screen that follows. */
	static MainActivity login(String mobile) {
		return Accounts.login(mobile, "123456");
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
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_one)).setText(typed);
			Accounts.confirm();
		}
		settle();
	}

	static void deleteRow(Activity screen, int row) {
		buttons(screen, R.id.delete).get(row).performClick();
		settle();
	}

	static void save(Activity screen) {
		screen.findViewById(R.id.save).performClick();
		Accounts.confirm();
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
