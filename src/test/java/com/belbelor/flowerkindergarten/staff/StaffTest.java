/*
 * Tests a director's staff list and recruitment. One test adds a teacher by typing and a leader
 * from the phone's contacts, checks the list and the analytics logs, then dismisses the teacher.
 * Another has a recruited teacher set a password through the reset screen and log in, and the last
 * checks that recruiting a mobile already signed up is refused with the server's message. The
 * staff list holds leaders in group 0 and teachers in group 1, and each group's add dialog offers
 * contacts as item 0 and typed input as item 1.
 */
package com.belbelor.flowerkindergarten.staff;

import static com.belbelor.flowerkindergarten.staff.StaffSteps.dialog;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.fillDialog;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.row;
import static com.belbelor.flowerkindergarten.staff.StaffSteps.listTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.LeaderClassManagerActivity;
import com.tordara.yeylsb.R;

import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.RegisterActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import stub.server.StubServer;

/** D3: a director's staff. */
public class StaffTest extends AppHarness {

	@Test
	public void D3_directorRecruitsAndDismissesStaff() throws Exception {
		Accounts.director("13800000001", "secret", "王园长", "向日葵幼儿园");
		Activity home = Accounts.<Activity>home(Accounts.login("13800000001", "secret"));
		home.findViewById(R.id.teacher_class).performClick();
		LeaderClassManagerActivity manager = follow(LeaderClassManagerActivity.class);
		ExpandableListView staff = manager.findViewById(R.id.memberlistView);
		// The list is ready once the director's name and mobile both appear.
		waitFor("the director listed", () -> listTexts(staff).contains("王园长") && listTexts(staff).contains("13800000001"));

		// a teacher typed in
		row(staff, ExpandableListView.getPackedPositionForGroup(1)).findViewById(R.id.add).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// Fills the typed name and mobile, then confirms.
		fillDialog(R.id.title, "李老师", R.id.phone, "13900000002");
		waitFor("the teacher listed", () -> listTexts(staff).contains("李老师"));

		// a leader picked from the phone's contacts
		row(staff, ExpandableListView.getPackedPositionForGroup(0)).findViewById(R.id.add).performClick();
		shadowOf(dialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
		// The contact picker is started with ACTION_PICK, and its result is handed back by hand.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The number is given with spaces; the list shows it without them.
		shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, StaffSteps.pickContact("赵园长", "139 0000 0003"));
		waitFor("the leader listed", () -> listTexts(staff).contains("赵园长") && listTexts(staff).contains("13900000003"));
		// Each group lists its title and add label, then a name and mobile for each member;
		// leaders come before teachers.
		assertEquals("[园长, 添加, 王园长, 13800000001, 赵园长, 13900000003, 老师, 添加, 李老师, 13900000002]", listTexts(staff).toString());
		// the analytics events count the new staff but carry no name or mobile
		String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
		// The events logged under the analytics tag carry only counts: neither the typed teacher's
		// name nor the leader's mobile appears.
		assertTrue(events, events.contains("TEACHER_COUNT") && events.contains("LEADER_COUNT") && !events.contains("李老师") && !events.contains("13900000003"));

		// the teacher dismissed after the confirmation
		StaffSteps.longPress(staff, ExpandableListView.getPackedPositionForChild(1, 0));
		// Confirms dismissing the only teacher, child 0 of group 1.
		StaffSteps.ok();
		waitFor("the teacher gone", () -> !listTexts(staff).contains("李老师"));
		// Dismissing the teacher leaves the leader listed.
		assertTrue(listTexts(staff).contains("赵园长"));
	}

	@Test
	public void D3_recruitedTeacherSetsAPasswordAndLogsIn() throws Exception {
		Accounts.call("user/recruit", "token", Accounts.director("13800000001", "secret", "王园长", "向日葵幼儿园"), "mobile", "13900000002",
				"name", "李老师", "role", "8");
		// The app starts inside its activity group; the forget link opens the password reset
		// screen in the same group.
		NormalActivityGroup group = startApp();
		current(group).findViewById(R.id.forget).performClick();
		RegisterActivity reset = current(group);
		type(reset, R.id.phone, "13900000002");
		reset.findViewById(R.id.getSmsCode).performClick();
		// The stub server records the last code sent to each mobile, which is then typed as a user
		// would.
		waitFor("the SMS code", () -> StubServer.lastSmsCode("13900000002") != null);
		type(reset, R.id.smsCode, StubServer.lastSmsCode("13900000002"));
		type(reset, R.id.password, "teach");
		type(reset, R.id.password_confirm, "teach");
		reset.findViewById(R.id.do_button).performClick();
		waitFor("the password set", () -> reset.getString(R.string.reset_password_success).equals(lastToast()));
		// Logging in with the new password reaches the teacher's home.
		assertTrue(Accounts.<Activity>home(Accounts.login("13900000002", "teach")) instanceof TeacherHomeActivity);
	}

	@Test
	public void recruitingThePhoneOfAParentIsRefusedWithItsMessage() throws Exception {
		Accounts.call("token/sendSMSCode", "mobile", "13700000009");
		// The mobile is first signed up through the SMS-code flow, so it already belongs to
		// another account when it is recruited.
		Accounts.call("user/signin", "role", "16", "mobile", "13700000009", "password", "p",
				"smsCode", StubServer.lastSmsCode("13700000009"));
		Accounts.director("13800000001", "secret", "王园长", "向日葵幼儿园");
		Accounts.<Activity>home(Accounts.login("13800000001", "secret")).findViewById(R.id.teacher_class).performClick();
		LeaderClassManagerActivity manager = follow(LeaderClassManagerActivity.class);
		ExpandableListView staff = manager.findViewById(R.id.memberlistView);
		row(staff, ExpandableListView.getPackedPositionForGroup(1)).findViewById(R.id.add).performClick();
		shadowOf(dialog()).clickOnItem(1);
		fillDialog(R.id.title, "孙老师", R.id.phone, "13700000009");
		// The server's message for a mobile already in use comes back as the toast.
		waitFor("the refusal", () -> "该手机号已被其他账号使用".equals(lastToast()));
		// The refused recruit is not added to the list.
		assertTrue(!listTexts(staff).contains("孙老师"));
	}
}
