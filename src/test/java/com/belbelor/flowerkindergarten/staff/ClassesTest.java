/*
 * Tests a director's class management: creating a class from the manager's classes tab and then
 * editing its name and teachers, creating one in the editor's create mode, and stopping a class.
 * classesTab seeds a director, one recruited teacher and any named classes through server calls,
 * logs in and opens the manager on its classes tab. Dialogs are answered through StaffSteps. In
 * the first test the manager's controller is paused while the class editor runs and resumed once
 * the editor closes, before the class list is checked.
 */
package com.belbelor.flowerkindergarten.staff;

import static com.belbelor.flowerkindergarten.staff.StaffSteps.dialog;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.fillDialog;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.row;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.listTexts;
import static android.widget.ExpandableListView.getPackedPositionForChild;
import static android.widget.ExpandableListView.getPackedPositionForGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassEditActivity;
import com.belbelor.flowerkindergarten.classOfSchool.LeaderClassManagerActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** D4: a director's classes. */
public class ClassesTest extends AppHarness {

	/** A director with a school and the teacher 李老师; the class manager on its classes tab. */
	private ActivityController<LeaderClassManagerActivity> classesTab(String... classNames) throws Exception {
		String token = Accounts.director("13800000001", "secret", "王园长", "向日葵幼儿园");
		// Recruiting a teacher by mobile gives the editor's list of the school's teachers exactly
		// one entry, which the first test waits for.
		Accounts.call("user/recruit", "token", token, "mobile", "13900000002", "name", "李老师", "role", "8");
		for (String name : classNames) {
			// Every named class is created on the server before login.
			Accounts.call("clasx/create", "token", token, "cgid", "3", "name", name);
		}
		Activity home = Accounts.<Activity>home(Accounts.login("13800000001", "secret"));
		// With classes seeded, the home must have set a current class before the manager opens;
		// with none, the condition holds at once.
		waitFor("the home loaded", () -> classNames.length == 0 || MyApplication.currentClass != null);
		home.findViewById(R.id.teacher_class).performClick();
		// The manager is built from the intent the home started, so the test holds its controller
		// for pause and resume.
		ActivityController<LeaderClassManagerActivity> manager = StaffSteps.open(LeaderClassManagerActivity.class);
		// The radio button switches the manager to its classes tab.
		manager.get().findViewById(R.id.class_radio).performClick();
		return manager;
	}

	@Test
	public void D4_directorCreatesAndEditsAClass() throws Exception {
		ActivityController<LeaderClassManagerActivity> manager = classesTab();
		ExpandableListView classes = manager.get().findViewById(R.id.classListView);
		waitFor("the grades", () -> {
			// Tapping add inside the condition repeats the tap until a dialog with items is the
			// latest.
			manager.get().findViewById(R.id.add).performClick();
			// until the grades arrive, the latest dialog is the loading spinner
			return dialog() != null && !(dialog() instanceof ProgressDialog) && shadowOf(dialog()).getItems() != null;
		});
		// Item 1 of the grade list is chosen; the class is later listed with the grade 小班.
		shadowOf(dialog()).clickOnItem(1);
		// The name dialog has one field, so the second id is 0 and skipped.
		fillDialog(R.id.edit_one, "星星班", 0, null);
		// Paused here, the manager is resumed only once the editor it started has closed.
		manager.pause();
		ClassEditActivity edit = StaffSteps.open(ClassEditActivity.class).get();
		ExpandableListView list = edit.findViewById(R.id.expandableListView);
		waitFor("the class loaded", () -> listTexts(list).containsAll(Arrays.asList("星星班", "小班")));

		// renamed
		list.performItemClick(row(list, getPackedPositionForChild(0, 0)), 1, 0);
		fillDialog(R.id.edit_one, "月亮班", 0, null);
		// The new name is in the list at once, with no wait.
		assertTrue(texts(list).contains("月亮班"));
		// a teacher from the school's teachers, one typed in (recruited), one from the contacts
		waitFor("the school's teachers", () -> {
			// Item 2 of the add dialog opens the school's teachers; the condition retries until
			// that list holds its one recruited teacher.
			row(list, getPackedPositionForGroup(2)).findViewById(R.id.add).performClick();
			shadowOf(dialog()).clickOnItem(2);
			return shadowOf(dialog()).getItems() != null && shadowOf(dialog()).getItems().length == 1;
		});
		// Adds the recruited teacher.
		shadowOf(dialog()).clickOnItem(0);
		row(list, getPackedPositionForGroup(2)).findViewById(R.id.add).performClick();
		// Item 1 asks for a typed name and mobile, which recruits a new teacher.
		shadowOf(dialog()).clickOnItem(1);
		fillDialog(R.id.title, "周老师", R.id.phone, "13900000004");
		waitFor("the typed teacher", () -> listTexts(list).contains("周老师"));
		row(list, getPackedPositionForGroup(2)).findViewById(R.id.add).performClick();
		// Item 0 starts the contact picker; its result is handed back with the contact served by
		// the test provider.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				StaffSteps.pickContact("吴老师", "139-0000-0005"));
		waitFor("the contact", () -> listTexts(list).contains("吴老师"));
		// one removed
		row(list, getPackedPositionForChild(2, 0)).findViewById(R.id.delete).performClick();
		// Confirms removing the first teacher of group 2, the recruited one added first.
		StaffSteps.ok();
		assertTrue(!listTexts(list).contains("李老师"));

		// The notice button saves the class and closes the editor.
		edit.findViewById(R.id.notice).performClick();
		waitFor("the edit screen closed", edit::isFinishing);
		manager.resume();
		// Name, grade and an edit label, then each remaining teacher's name and mobile; the
		// contact's dashes are gone from its number.
		String expected = "[月亮班, 小班, 编辑, 周老师, 13900000004, 吴老师, 13900000005]";
		// the teachers of each class arrive after the class list itself
		waitFor("the class listed with its teachers", () -> listTexts(classes).toString().equals(expected));
		assertEquals(expected, listTexts(classes).toString());
	}

	@Test
	public void D4_directorCreatesAClassInTheEditorPickingItsGrade() throws Exception {
		String token = Accounts.director("13800000001", "secret", "王园长", "向日葵幼儿园");
		Accounts.login("13800000001", "secret");
		// the editor in its create mode, as the home's "add a class now" opens it
		ClassEditActivity edit = Robolectric.buildActivity(ClassEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClassEditActivity.class).putExtra("mode", 0)).setup().get();
		ExpandableListView list = edit.findViewById(R.id.expandableListView);
		// The latest dialog is the loading one; once it is hidden, teachers and grades have both
		// arrived.
		waitFor("the teachers and grades", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Child 0 of group 1 is the grade row, tapped through touch events so the list's own touch
		// handling fires the click.
		tap(list, getPackedPositionForChild(1, 0));
		assertEquals(edit.getString(R.string.please_choose), shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(1);
		// Child 0 of group 0 is the name row.
		tap(list, getPackedPositionForChild(0, 0));
		fillDialog(R.id.edit_one, "星星班", 0, null);
		edit.findViewById(R.id.notice).performClick();
		waitFor("the class created", edit::isFinishing);
		// The server's class list, read as a string, holds the new name.
		assertTrue(Accounts.call("clasx/listClasses", "token", token).toString().contains("星星班"));
	}

	/** A finger's tap on a row of the list once the screen has settled: pressed, lifted, and the list's short wait before it acts. */
	private static void tap(ExpandableListView list, long packed) {
		// Idling first lets pending layout and loading finish so the rows have positions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// getChildAt counts only rows on screen, so the first visible position is subtracted from
		// the flat position.
		View row = list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Lifting 50 ms after pressing keeps the gesture a tap rather than a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second idle runs the click the list posts after the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void D4_directorStopsAClassButNotTheCurrentOne() throws Exception {
		ActivityController<LeaderClassManagerActivity> manager = classesTab("一班", "二班");
		ExpandableListView classes = manager.get().findViewById(R.id.classListView);
		waitFor("the classes", () -> listTexts(classes).contains("二班"));

		// Group 0 is the current class, so confirming its stop only shows a toast.
		StaffSteps.longPress(classes, getPackedPositionForGroup(0));
		StaffSteps.ok();
		assertEquals(manager.get().getString(R.string.can_not_delete_current_class), lastToast());

		StaffSteps.longPress(classes, getPackedPositionForGroup(1));
		StaffSteps.ok();
		// Stopping the second class removes it from the list while the first one stays.
		waitFor("the class gone", () -> !listTexts(classes).contains("二班"));
		assertTrue(listTexts(classes).contains("一班"));
	}
}
