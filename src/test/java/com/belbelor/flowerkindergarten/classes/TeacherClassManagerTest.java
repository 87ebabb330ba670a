/*
 * Exercises the class manager opened from the class tab by a teacher. It seeds one class with one
 * child joined directly and two pending requests. It then accepts one request and rejects the
 * other, switches to the member list, removes the first child with a long press and a confirm, and
 * shares an invite. Every step waits for the app's reply before the next one, because each
 * action's result shows up only after a network round trip.
 */
package com.belbelor.flowerkindergarten.classes;

import static com.belbelor.flowerkindergarten.account.Accounts.*;
import static com.belbelor.flowerkindergarten.classes.ClassSteps.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.TeacherClassManagerActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import cn.sharesdk.framework.ShareSDK;

/** D5: a teacher manages the class from the class tab. */
public class TeacherClassManagerTest extends AppHarness {

	@Test
	public void D5_teacherAcceptsRejectsRemovesAndInvites() throws Exception {
		String director = director("13800000001", PASSWORD, "王园长", "阳光幼儿园");
		int cid = clazz(director, "小一班", teacher(director, "13800000002", PASSWORD, "李老师"));
		// This child is joined with the teacher's token, so it starts as a member and is the first
		// group in the member list that is removed later.
		join(parent("13800000003", "张妈妈", "张小宝", "妈妈"), cid, token("13800000002", PASSWORD));
		// Two parents only apply, which gives the request list its two rows.
		apply(parent("13800000004", "王爸爸", "王小宝", "爸爸"), cid);
		apply(parent("13800000005", "刘奶奶", "刘小宝", "奶奶"), cid);

		ClassActivity tab = classTab("13800000002", 0);
		// The tab's title counts the teacher's classes: one class was created, so it shows (1).
		waitFor("one class", () -> texts(tab.findViewById(R.id.title)).contains("我的班级(1)"));
		tab.findViewById(R.id.class_layout_member).performClick();
		TeacherClassManagerActivity manager = follow(TeacherClassManagerActivity.class);
		ListView requests = manager.findViewById(R.id.applylistView);
		// isShown confirms that the request list is the visible one when the manager opens, before
		// the member radio is tapped.
		waitFor("the pending requests, shown first", () -> requests.isShown()
				&& texts(requests).containsAll(List.of("刘小宝", "王小宝")));

		// Row 1 is accepted and row 0 is rejected. The member list below expects the father's
		// child, so row 1 must hold that request; a change in row order breaks the test.
		requests.getAdapter().getView(1, null, requests).findViewById(R.id.request).performClick();
		// The accepted row shows the app's passed string in place of its buttons.
		waitFor("accepted", () -> texts(requests).contains(manager.getString(R.string.passed)));
		requests.getAdapter().getView(0, null, requests).findViewById(R.id.reject).performClick();
		waitFor("rejected", () -> texts(requests).contains(manager.getString(R.string.rejected)));

		manager.findViewById(R.id.member_radio).performClick();
		ExpandableListView members = manager.findViewById(R.id.memberlistView);
		// Each child group lists the child and then its parents, each with the parent's name, a
		// "(child title)" line and the mobile number.
		waitFor("children with their parents", () -> texts(members).containsAll(
				List.of("张小宝", "张妈妈", "(张小宝 妈妈)", "13800000003", "王小宝", "王爸爸", "(王小宝 爸爸)")));

		// Child 0 of group 0 is the first parent under the first child. A long press on its icon
		// opens the removal dialog, and the positive button confirms it.
		members.getExpandableListAdapter().getChildView(0, 0, false, null, members)
				.findViewById(R.id.icon_layout).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The whole first child disappears while the accepted child stays, so the removal is per
		// child, not per request.
		waitFor("child removed", () -> !texts(members).contains("张小宝") && texts(members).contains("王小宝"));

		// The list size is noted before the tap, so the entry at that index is the one the add
		// button shared, whatever earlier tests left there.
		int shares = ShareSDK.shared.size();
		manager.findViewById(R.id.add).performClick();
		waitFor("invite shared", () -> ShareSDK.shared.size() > shares);
		assertTrue(ShareSDK.shared.get(shares).contains("邀请您加入花朵幼儿园"));
	}
}
