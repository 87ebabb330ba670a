/*
 * A teacher of a new class logs in, opens the week's lessons and edits them: one typed course goes
 * into the first group and two into the second, the middle row is deleted, and leaving is first
 * declined and then the lessons are saved. Reopening the screen shows the saved rows, a course can
 * be picked from the list, and another weekday shows none of them. Every step goes through
 * LessonSteps, which finds rows by their delete buttons, top to bottom.
 */
package com.belbelor.flowerkindergarten.lesson;

import static com.belbelor.flowerkindergarten.lesson.LessonSteps.DAYS;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.add;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.deleteRow;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.openLessons;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.otherDay;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.rows;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.save;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RadioButton;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.classOfSchool.LessonActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** G1: the class's lessons of the week. */
public class LessonTest extends AppHarness {

	@Test
	public void G1_teacherEditsTheWeeksLessonsAndTheyStay() throws Exception {
		LessonSteps.schoolWithClass("13900000001", "13900000002");
		MainActivity main = LessonSteps.login("13900000002");

		LessonActivity lesson = openLessons(main);
		// today() counts Monday as 0, so on Saturday (5) or Sunday (6) no weekday button stands
		// for today and the check is skipped; on a Wednesday, (4 + 5) % 7 = 2 checks DAYS[2].
		if (today() < 5) assertTrue(((RadioButton) lesson.findViewById(DAYS[today()])).isChecked());
		// Item -1 picks the last entry of the picker, which asks for a typed name.
		add(lesson, 0, -1, "美术");
		add(lesson, 1, -1, "音乐");
		add(lesson, 1, -1, "体育");
		assertEquals(List.of("美术", "音乐", "体育"), rows(lesson));
		// Row 1 is 音乐, which leaves 美术 and 体育.
		deleteRow(lesson, 1);
		lesson.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lesson.getString(R.string.are_you_sure_exit_edit), shadowOf(ask).getTitle());
		// Declining to leave keeps the screen and its edits, which the save below then stores.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		save(lesson);

		LessonActivity again = openLessons(main);
		waitFor("the saved lessons", () -> rows(again).equals(List.of("美术", "体育")));
		// As the assertion shows, the first entry of the picker here is 美术.
		add(again, 1, 0, null);
		assertEquals(List.of("美术", "体育", "美术"), rows(again));
		// The tapped day is (today + 1) % 5, so a Friday (4) taps Monday (0).
		otherDay(again);
		assertEquals(List.of(), rows(again));
	}
}
