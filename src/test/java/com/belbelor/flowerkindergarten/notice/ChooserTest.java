/*
 * Drives a teacher from the home screen into a new class notice and fills its nine photo slots
 * from a phone holding nine pictures, in two trips through the album and image chooser. The first
 * trip selects eight of a possible nine. The second trip starts from the last free slot, tries two
 * pictures, and checks that the chooser stops at one and shows its limit hint.
 */
package com.belbelor.flowerkindergarten.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeCreateActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;

/** E3: picking photos from the phone, up to the asking screen's limit. */
public class ChooserTest extends AppHarness {

	@Test
	public void E3_photosFromThePhoneReachTheNoticeUpToItsLimit() throws Exception {
		Steps.school();
		Steps.photosOnPhone(9);
		TeacherHomeActivity home = Steps.login(Steps.TEACHER, 0);
		home.findViewById(R.id.teacher_notice).performClick();
		follow(ClassNoticeActivity.class).findViewById(R.id.notice).performClick();
		ClassNoticeCreateActivity create = follow(ClassNoticeCreateActivity.class);
		// These are the nine slot layouts in screen order; a slot holds a photo exactly when its
		// delete control is shown.
		int[] slots = {R.id.photo_include_01, R.id.photo_include_02, R.id.photo_include_03, R.id.photo_include_04,
				R.id.photo_include_05, R.id.photo_include_06, R.id.photo_include_07, R.id.photo_include_08, R.id.photo_include_09};

		create.findViewById(slots[0]).findViewById(R.id.photo).performClick();
		ChooseImageActivity images = Steps.choose();
		assertEquals("完成0/9", ((TextView) images.findViewById(R.id.choose_complete)).getText().toString());
		// Nothing is picked yet, so the limit is the full nine and all eight taps should be
		// accepted.
		Steps.select(images, 8);
		images.findViewById(R.id.choose_complete).performClick();
		assertTrue(images.isFinishing());
		waitFor("eight photos", () -> create.findViewById(slots[7]).findViewById(R.id.delete).isShown());
		// After eight photos the ninth slot stays empty, so the next trip can start from it.
		assertFalse(create.findViewById(slots[8]).findViewById(R.id.delete).isShown());

		create.findViewById(slots[8]).findViewById(R.id.photo).performClick();
		ChooseImageActivity last = Steps.choose();
		// Only one slot is left, so the second tap is refused: the toast carries the limit hint
		// formatted with 1 and the done label reads 1 of 1.
		Steps.select(last, 2);
		assertEquals(last.getString(R.string.choose_image_max_hint, 1), lastToast());
		assertEquals("完成1/1", ((TextView) last.findViewById(R.id.choose_complete)).getText().toString());
		last.findViewById(R.id.choose_complete).performClick();
		waitFor("nine photos", () -> create.findViewById(slots[8]).findViewById(R.id.delete).isShown());
	}
}
