/*
 * Robolectric tests of the staff home screens. Each test seeds accounts, classes and requests
 * through the Accounts and ClassSteps helpers, logs in through MainActivity and reads the home
 * activity hosted in the ActivityGroup. It then drives taps and uses waitFor until the
 * asynchronous replies reach the views. The teacher test follows the class tile to the class
 * chooser and then the class manager, and checks that accepting a request clears the home badge.
 * The director test checks the intent each tile starts. The last test checks that the teacher's
 * home still loads after a parent used the class tab with currentSchool cleared.
 */
package com.belbelor.flowerkindergarten.classes;

import static com.belbelor.flowerkindergarten.account.Accounts.*;
import static com.belbelor.flowerkindergarten.classes.ClassSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.LeaderClassManagerActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MealActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.TeacherClassManagerActivity;
import com.belbelor.flowerkindergarten.growUp.NewLeaderHomeActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;

import java.util.List;

/** D1: the teacher's and the director's home screens. */
public class StaffHomeTest extends AppHarness {

	@Test
	public void D1_teacherHomeShowsClassOpensChooserAndClearsTheRequestBadge() throws Exception {
		// The director's token is what teacher and clazz are called with, so every later seed in
		// this test hangs off this one account.
		String director = director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		String teacher = teacher(director, "13800000002", PASSWORD, "李老师");
		// The teacher is put on both classes, so the chooser's title below counts two and its list
		// shows both names.
		int first = clazz(director, "小一班", teacher);
		clazz(director, "小二班", teacher);
		// There is exactly one pending request, on the first class only. It is the "1" that both
		// the home tile and the chooser's first row must show.
		apply(parent("13800000003", "张妈妈", "张小宝", "妈妈"), first);

		MainActivity main = login("13800000002", PASSWORD);
		// current reads the activity the group is showing; the cast fails if login left something
		// other than an ActivityGroup in front.
		TeacherHomeActivity home = current((ActivityGroup) main.getCurrentActivity());
		View classTile = home.findViewById(R.id.teacher_class);
		// All three texts must be present in the same poll: the teacher's name anywhere in the
		// window, the first class in the title, and the request count on the tile.
		waitFor("name, class title and request badge", () -> texts(home.getWindow().getDecorView()).contains("李老师")
				&& texts(home.findViewById(R.id.title)).contains("小一班") && texts(classTile).contains("1"));

		classTile.performClick();
		// follow picks up the activity that the tile's click started.
		ClassListActivity chooser = follow(ClassListActivity.class);
		assertEquals("班级成员(2)", texts(chooser.findViewById(R.id.title)).get(0));
		ListView list = chooser.findViewById(R.id.listView);
		// containsAll ignores order. The "1" here is the first class's request count, while the
		// second class has none.
		waitFor("the two classes", () -> texts(list).containsAll(List.of("小一班", "1", "小二班")));

		// Position 0 is the first class, the one that holds the request, so the manager opened
		// next has a row to accept.
		list.performItemClick(null, 0, 0);
		TeacherClassManagerActivity manager = follow(TeacherClassManagerActivity.class);
		ListView requests = manager.findViewById(R.id.applylistView);
		waitFor("the request", () -> requests.getAdapter().getCount() == 1);
		// The row is built straight from the adapter with no parent reuse, and its accept button
		// is clicked, as a tap on the drawn row would do.
		requests.getAdapter().getView(0, null, requests).findViewById(R.id.request).performClick();
		// The tile captured before leaving the home must lose its "1" once the accept reply comes
		// back, which shows the home's badge refreshes from the manager.
		waitFor("badge cleared", () -> !texts(classTile).contains("1"));
		// After the refresh the home title still names the first class.
		assertTrue(texts(home.findViewById(R.id.title)).contains("小一班"));
	}

	@Test
	public void D1_directorHomeShowsSchoolAndOpensItsScreens() throws Exception {
		// Only the director exists: there is no teacher, no class and no request, so the home
		// shows only the school and the director's name.
		director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		MainActivity main = login("13800000001", PASSWORD);
		NewLeaderHomeActivity home = current((ActivityGroup) main.getCurrentActivity());
		waitFor("name and school", () -> texts(home.getWindow().getDecorView()).containsAll(
				List.of("阳光幼儿园", "王园长", "园所简介", "园所公告")));
		// Empties the queue that next() reads until it returns null. Each next() in the loop below
		// then returns the intent its own click started, not one left over from login.
		while (next() != null) {
		}
		// tiles and screens are parallel arrays: tiles[i] must start screens[i]. Adding a tile
		// needs an entry at the same index in both.
		int[] tiles = {R.id.teacher_class, R.id.teacher_photo, R.id.teacher_notice, R.id.teacher_group, R.id.teacher_cookbook};
		Class<?>[] screens = {LeaderClassManagerActivity.class, KindergartenActivity.class, ClassNoticeActivity.class,
				MessageListActivity.class, MealActivity.class};
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			Intent intent = next();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Index 2 is the notice tile. Its intent must carry isSchool=true; the false default
			// makes a missing extra fail the check.
			if (i == 2) {
				assertTrue(intent.getBooleanExtra("isSchool", false));
			}
		}
	}

	@Test
	public void D1_teacherHomeOpensAfterAParentUsedTheClassTabOnThePhone() throws Exception {
		String director = director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		int cid = clazz(director, "小一班", teacher(director, "13800000002", PASSWORD, "李老师"));
		// The parent is joined directly with the teacher's token, so the class has a member and no
		// pending request.
		join(parent("13800000003", "张妈妈", "张小宝", "妈妈"), cid, token("13800000002", PASSWORD));
		MyApplication.currentSchool = null; // as in a process where no staff has logged in yet
		// The parent's phone opens its class tab first, and its title must show the child's class
		// before the teacher logs in.
		ClassActivity tab = classTab("13800000003", 1);
		waitFor("the child's class", () -> texts(tab.findViewById(R.id.title)).contains("小一班"));

		// Logging the teacher in within the same process must still bring up the teacher's home
		// with the teacher's name and the class.
		TeacherHomeActivity home = current((ActivityGroup) login("13800000002", PASSWORD).getCurrentActivity());
		waitFor("the teacher's home", () -> texts(home.getWindow().getDecorView()).containsAll(List.of("李老师", "小一班")));
	}
}
