/*
 * The director logs in, opens the week's menu from the home screen and edits it: two dishes stay
 * and the first one gets a photo. The photo comes from a cancelled camera call and then a camera
 * shot followed by a crop. The menu is saved, reopened and checked on another day, where the dish
 * picked from the list brings its own photo. A teacher then sees the same menu without the save
 * and add buttons. Each helper reaches a dish row through its delete button's parent, so row
 * numbers count dishes and never group headers.
 */
package com.belbelor.flowerkindergarten.lesson;

import static com.belbelor.flowerkindergarten.lesson.LessonSteps.add;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.buttons;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.deleteRow;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.otherDay;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.rows;
import static com.belbelor.flowerkindergarten.lesson.LessonSteps.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MealActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** G2: the school's menu of the week. */
public class MealTest extends AppHarness {

	@Test
	public void G2_directorEditsTheMenuWithAPhotoAndTeachersSeeIt() throws Exception {
		LessonSteps.schoolWithClass("13900000001", "13900000002");

		MealActivity meal = openMenu(LessonSteps.login("13900000001"));
		add(meal, 0, -1, "小米粥");
		add(meal, 1, -1, "水果");
		add(meal, 1, -1, "酸奶");
		deleteRow(meal, 1);
		assertEquals(List.of("小米粥", "酸奶"), rows(meal));

		assertNull(photo(meal, 0).getDrawable());
		// Reports external storage as mounted before the camera is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity shadow = shadowOf(meal);
		while (shadow.getNextStartedActivityForResult() != null) ;
		// Drains earlier started activities first, so the next one taken is the camera's.
		photoSource(meal, 0, 1);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		// A cancelled camera result must not lead on to the crop step, which the next assertion
		// checks.
		shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull("a cancelled camera starts no crop", shadow.getNextStartedActivityForResult());
		photoSource(meal, 0, 1);
		camera = shadow.getNextStartedActivityForResult();
		// The camera intent names its output Uri. A 640×480 JPEG is written at that path before
		// success is reported, so the screen finds a real file.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result carries the cropped 380×240 bitmap in the "data" extra.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(380, 240, Bitmap.Config.ARGB_8888)));
		// The upload finishes later, so this waits until the row's image has a drawable.
		waitFor("the photo uploaded", () -> photo(meal, 0).getDrawable() != null);
		meal.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(meal.getString(R.string.are_you_sure_exit_edit), shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		save(meal);

		MealActivity again = openMenu(LessonSteps.login("13900000001"));
		waitFor("the saved menu", () -> rows(again).equals(List.of("小米粥", "酸奶")));
		waitFor("the dish photo", () -> photo(again, 0).getDrawable() != null);
		otherDay(again);
		assertEquals(List.of(), rows(again));
		// Item 0 of the picker is 小米粥 here, as the next assertion shows, and it arrives with its
		// photo.
		add(again, 0, 0, null);
		assertEquals(List.of("小米粥"), rows(again));
		waitFor("the library dish's photo", () -> photo(again, 0).getDrawable() != null);

		MealActivity readOnly = openMenu(LessonSteps.login("13900000002"));
		waitFor("the menu for a teacher", () -> rows(readOnly).equals(List.of("小米粥", "酸奶")));
		// The teacher's screen hides the save and add buttons with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.save).getVisibility());
		assertEquals(View.INVISIBLE, buttons(readOnly, R.id.add).get(0).getVisibility());
	}

	/** The home screen's cookbook tile, then the menu screen once this week has arrived. */
	static MealActivity openMenu(MainActivity main) {
		// The home tab's activity is looked up by its id in the main screen's local activity
		// manager.
		GrowUpActivityGroup home = (GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup");
		current(home).findViewById(R.id.teacher_cookbook).performClick();
		MealActivity meal = follow(MealActivity.class);
		ExpandableListView list = meal.findViewById(R.id.meal_list);
		// An expanded group 0 is the sign that this week's menu has arrived.
		waitFor("this week's menu", () -> list.isGroupExpanded(0));
		return meal;
	}

	static ImageView photo(MealActivity meal, int row) {
		// buttons() returns delete buttons only for dish rows, so index 0 is the first dish; its
		// parent is the row that holds the image.
		return ((View) buttons(meal, R.id.delete).get(row).getParent()).findViewById(R.id.mealImage);
	}

	/** The photo button of a dish row, then album (0) or camera (1). */
	static void photoSource(MealActivity meal, int row, int source) {
		((View) buttons(meal, R.id.delete).get(row).getParent()).findViewById(R.id.imageButton).performClick();
		// The latest dialog is the source chooser the photo button just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
	}
}
