/*
 * Checks the class tab for a parent, a director and a grandparent. Accounts builds each case
 * through server calls, and ClassSteps.classTab logs in and opens the tab once the user's role
 * toward the child is known. tapToDialog shows which dialog the tab raises, and nextScreen or next
 * then shows which screen the app starts, or that none starts.
 */
package com.belbelor.flowerkindergarten.classes;

import static com.belbelor.flowerkindergarten.account.Accounts.*;
import static com.belbelor.flowerkindergarten.classes.ClassSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassMemberActivity;
import com.belbelor.flowerkindergarten.classOfSchool.LeaderClassManagerActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

/** D2: the class tab for each role, and a parent's class members. */
public class ClassTabTest extends AppHarness {

	/** Taps a tile and answers the dialog the tab shows with its positive button (else its only one). */
	private static String tapToDialog(ClassActivity tab) {
		// Keeping the earlier dialog lets the wait notice a new one even when a dialog was shown
		// before.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tab.findViewById(R.id.class_layout_photo).performClick();
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		(button.getVisibility() == View.VISIBLE ? button : dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
		return title;
	}

	@Test
	public void D2_parentSeesClassMembersAndOpensAClassmatesTimeline() throws Exception {
		String director = director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		// The teacher is recruited first, so the class is created with them as its teacher.
		int cid = clazz(director, "小一班", teacher(director, "13800000002", PASSWORD, "李老师"));
		String teacher = token("13800000002", PASSWORD);
		join(parent("13800000003", "张妈妈", "张小宝", "妈妈"), cid, teacher);
		join(parent("13800000004", "王爸爸", "王小宝", "爸爸"), cid, teacher);

		// Role 1 is the tie of 张妈妈, who made her child's record as admin guardian.
		ClassActivity tab = classTab("13800000003", 1);
		View members = tab.findViewById(R.id.class_layout_member);
		// The badge of 1 on the members tile is the one classmate who joined besides her own
		// child.
		waitFor("class name and new-classmate badge", () -> texts(tab.findViewById(R.id.title)).contains("小一班")
				&& texts(members).contains("1"));
		members.performClick();
		ClassMemberActivity screen = follow(ClassMemberActivity.class);
		GridView grid = screen.findViewById(R.id.member_grid);
		// Both children appear, in this order, so position 1 below is 王小宝.
		waitFor("classmates", () -> texts(grid).equals(List.of("张小宝", "王小宝")));
		waitFor("badge cleared", () -> !texts(members).contains("1"));

		grid.performItemClick(null, 1, 1);
		GrowUpActivity timeline = follow(GrowUpActivity.class);
		waitFor("classmate's timeline", () -> texts(timeline.getWindow().getDecorView()).toString().contains("王小宝"));
		// Another family's timeline hides the edit button.
		assertEquals(View.GONE, timeline.findViewById(R.id.edit).getVisibility());

		// the tabs torn down (the user logs out): the class tab no longer hears the app's broadcasts
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(tab.getParent().getParent());
		Intent hint = new Intent(tab.getPackageName() + ".RECEIVER");
		// No receiver for the .RECEIVER action may belong to a class nested in ClassActivity.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(hint).stream()
				.noneMatch(r -> r.getClass().getEnclosingClass() == ClassActivity.class));
	}

	@Test
	public void D2_withoutClassOrRightsEachRoleIsShownTheWayOn() throws Exception {
		String director = director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		ClassActivity tab = classTab("13800000001", 0);
		// A director with no class sees a count of 0.
		waitFor("no class", () -> texts(tab.findViewById(R.id.title)).contains("我的班级(0)"));
		assertEquals(tab.getString(R.string.have_no_class_hint), tapToDialog(tab));
		// From the no-class dialog the director is sent to class management.
		assertEquals(LeaderClassManagerActivity.class.getName(), nextScreen());
		clazz(director, "大一班");
		// The class made just now is picked up without logging in again: the group tile opens the
		// chat with it as currentClass.
		tab.findViewById(R.id.class_layout_group).performClick();
		assertEquals(MessageListActivity.class.getName(), nextScreen());
		assertEquals("大一班", MyApplication.currentClass.getString("name"));

		String mum = parent("13800000003", "张妈妈", "张小宝", "妈妈");
		ClassActivity parentTab = classTab("13800000003", 1);
		// A parent whose child has no class is sent on to search for a kindergarten instead.
		assertEquals(tab.getString(R.string.have_no_class_hint), tapToDialog(parentTab));
		assertEquals(SearchKindergartenActivity.class.getName(), nextScreen());

		join(mum, clazz(director, "小一班", teacher(director, "13800000002", PASSWORD, "李老师")), token("13800000002", PASSWORD));
		String code = ((JSONObject) call("student/code", "token", mum)).getString("code");
		// 张奶奶 binds to the child with the code from student/code, which gives her role 2.
		call("relation/bind", "token", signUp("13800000005", PASSWORD, "张奶奶", 2), "code", code, "title", "奶奶");
		ClassActivity granTab = classTab("13800000005", 2);
		assertEquals(tab.getString(R.string.have_no_class_role_hint), tapToDialog(granTab));
		settle();
		// A role without the right gets only the dialog: once the main thread settles, no screen
		// has started.
		assertNull(next());
	}
}
