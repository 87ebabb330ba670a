/*
 * Exercises the personal tab for parents and staff: profile edits, joining a relative's family by
 * invite code, adding and editing children, leaving a class, the message switches, the older
 * personal and settings screens with logout, and a teacher answering join requests. Each test
 * creates its accounts through Accounts calls, logs in, then taps through screens. It waits on
 * views or on the StubServer store, whose class, gate, student and session records the helpers
 * read to check what reached the server.
 */
package com.belbelor.flowerkindergarten.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.belbelor.flowerkindergarten.account.Accounts.comeBack;
import static com.belbelor.flowerkindergarten.account.Accounts.confirm;
import static com.belbelor.flowerkindergarten.account.Accounts.shows;
import static com.belbelor.flowerkindergarten.account.Accounts.tab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberDetailActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.server.Clazz;
import stub.server.Gate;
import stub.server.StubServer;

/** The personal tab jobs H1, H2 and H5. */
public class PersonalTest extends AppHarness {

	/** A finger pulls the view down from its top and lets go. */
	static void pullDown(View view) {
		// Every event shares one down time taken from the current uptime, so they form a single
		// gesture.
		long t = SystemClock.uptimeMillis();
		// Thirteen steps run y from 0 to 600 by 50: first a press at height 10, then moves down to
		// 610, and finally a release there 700 ms after the press.
		for (int y = 0; y <= 600; y += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/** The row of a list that shows that text. */
	static View row(ListView list, String text) {
		// Only rows currently laid out as children are searched, so a row scrolled out of view is
		// not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists every text in the list, so the assertion shows what the list
		// actually held.
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** A class of the director's school taught by that teacher, made through clasx/create. */
	static Clazz classOf(String director, String name, String teacher) throws Exception {
		// Accounts.clazz returns the new class id, which is used as the key into the store's
		// classes.
		return StubServer.current().store().classes.get(Accounts.clazz(director, name, teacher));
	}

	/** The stand-in's record of a join request. */
	static Gate gate(int gid) {
		// get() throws NoSuchElementException when no gate has that gid.
		return StubServer.current().store().gates.stream().filter(g -> g.gid == gid).findFirst().get();
	}

	/** Logs in as a new process would (no school or class known yet) and waits for the home to load the school. */
	static MainActivity staffLogin(String mobile, String password) {
		MainActivity main = Accounts.loginInNewProcess(mobile, password);
		// MyApplication.currentSchool being set is the sign that the home has loaded the school.
		waitFor("school", () -> MyApplication.currentSchool != null);
		return main;
	}

	@Test
	public void H1_aParentsPersonalTab() throws Exception {
		// The second parent's invite code comes from student/code first, so the first parent can
		// join that family later.
		String code = ((JSONObject) Accounts.call("student/code", "token", Accounts.parent("13800000002", "pw2", "小红")))
				.getString("code");
		String token = Accounts.parent("13800000001", "pw1", "小明");
		MainActivity main = Accounts.login("13800000001", "pw1");
		// Tab 3 is the personal tab, a ChildListActivity.
		ChildListActivity me = tab(main, 3);
		waitFor("children", () -> shows(me, "小明"));
		// Before any edit, the parent's default name is shown; the save below replaces it.
		assertTrue(shows(me, "家长0001"));

		me.findViewById(R.id.personal_info).performClick();
		PersonalInfoActivity info = follow(PersonalInfoActivity.class);
		assertEquals("13800000001", ((TextView) info.findViewById(R.id.mobile)).getText().toString());
		type(info, R.id.name, "李妈妈");
		info.findViewById(R.id.save).performClick();
		waitFor("saved", info::isFinishing);
		comeBack(main);
		assertTrue(shows(me, "李妈妈"));

		me.findViewById(R.id.secondary_child).performClick();
		CreateFamilyActivity join = follow(CreateFamilyActivity.class);
		type(join, R.id.invite_code_edit, code);
		join.findViewById(R.id.complete_text).performClick();
		waitFor("joined", join::isFinishing);
		// A pull-down on the scroll view reloads the lists, so the relative's child appears.
		pullDown(me.findViewById(R.id.myScrollView));
		waitFor("relative's child", () -> shows(me, "小红"));

		((ListView) me.findViewById(R.id.secondary_listView)).performItemClick(null, 0, 0);
		GrowUpActivity timeline = follow(GrowUpActivity.class);
		waitFor("timeline", () -> shows(timeline, "小红"));
		assertFalse(timeline.findViewById(R.id.edit).isShown());
		((ListView) me.findViewById(R.id.primary_listView)).performItemClick(null, 0, 0);
		assertTrue(shows(follow(ChildInfoActivity.class), "小明"));

		me.findViewById(R.id.primary_child).performClick();
		CreateChildActivity add = follow(CreateChildActivity.class);
		type(add, R.id.child_name_edit, "小刚");
		add.findViewById(R.id.child_birthday_edit).performClick();
		// The birthday dialog is accepted with its default date.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		add.findViewById(R.id.complete).performClick();
		waitFor("child added", add::isFinishing);
		comeBack(main);
		waitFor("new child", () -> shows(me, "小刚"));

		Switch classNotices = me.findViewById(R.id.switch_notice);
		assertTrue(classNotices.isChecked());
		classNotices.performClick();
		// The server's user record must report banNotify as exactly the list ["1"].
		waitFor("class notices off", () -> Accounts.call("user/get", "token", token).toString().contains("\"banNotify\":[\"1\"]"));
		assertFalse(classNotices.isChecked());

		JSONObject other = (JSONObject) Accounts.call("relation/get", "token", Accounts.token("13800000002", "pw2"));
		// The second parent's relation record is passed as the member extra; row 1 of that screen
		// opens the member's profile, which is read-only because save is hidden.
		FamilyMemberDetailActivity member = Robolectric.buildActivity(FamilyMemberDetailActivity.class,
				new Intent(main, FamilyMemberDetailActivity.class).putExtra("member", other.toString())).setup().get();
		((ListView) member.findViewById(R.id.unScrollableListView)).performItemClick(null, 1, 1);
		PersonalInfoActivity theirs = follow(PersonalInfoActivity.class);
		waitFor("member's profile", () -> "家长0002".equals(((TextView) theirs.findViewById(R.id.name)).getText().toString()));
		assertFalse(theirs.findViewById(R.id.save).isShown());
	}

	@Test
	public void H1_theStaffsMessageSwitches() throws Exception {
		String director = Accounts.director("13700000001", "pw1", "阳光幼儿园");
		Clazz c = classOf(director, "大一班", Accounts.teacher(director, "13700000002", "pw2", "王老师"));
		ChildListActivity me = tab(staffLogin("13700000002", "pw2"), 3);
		ListView classes = me.findViewById(R.id.class_listView);
		// The teacher has one class, so exactly one row appears.
		waitFor("classes", () -> classes.getChildCount() == 1);
		assertTrue(shows(me, "(大一班)班级群家长仅收老师消息"));
		// Tapping that row's notice control must set the class's actionFlag in the store.
		classes.getChildAt(0).findViewById(R.id.notice).performClick();
		waitFor("class flag", () -> c.actionFlag);

		ChildListActivity leader = tab(staffLogin("13700000001", "pw1"), 3);
		// The director's school-wide switch sets actionFlag on the school whose scid is in
		// MyApplication.currentSchool.
		leader.findViewById(R.id.switch_notice3).performClick();
		waitFor("school flag", () -> StubServer.current().store().schools.get(MyApplication.currentSchool.optInt("scid")).actionFlag);
		leader.findViewById(R.id.kindergarten_info).performClick();
		WebViewActivity page = follow(WebViewActivity.class);
		// The school info page opens in a WebView whose url ends with /html/school/<scid>.html.
		assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.study_webView)).getLastLoadedUrl().endsWith("/html/school/"
				+ MyApplication.currentSchool.optInt("scid") + ".html"));
	}

	@Test
	public void H2_aGuardianEditsAChild() throws Exception {
		Accounts.parent("13800000001", "pw1", "小明");
		MainActivity main = Accounts.login("13800000001", "pw1");
		ChildListActivity me = tab(main, 3);
		waitFor("children", () -> shows(me, "小明"));
		((ListView) me.findViewById(R.id.primary_listView)).performItemClick(null, 0, 0);
		ChildInfoActivity child = follow(ChildInfoActivity.class);

		child.findViewById(R.id.line_2).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_one)).setText("明明");
		confirm();
		waitFor("new name", () -> shows(child, "明明"));
		child.findViewById(R.id.line_3).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (2019, 2, 3) means 3 March 2019, shown below as
		// 2019-03-03.
		date.updateDate(2019, 2, 3);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor("saved", () -> !ShadowDialog.getLatestDialog().isShowing());
		child.findViewById(R.id.line_4).performClick();
		// Choosing radio_gril must make the screen show 女.
		ShadowDialog.getLatestDialog().findViewById(R.id.radio_gril).performClick();
		waitFor("gender", () -> shows(child, "女"));
		assertTrue(shows(child, "2019-03-03"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity host = shadowOf(child);
		child.findViewById(R.id.line_1).performClick();
		// Item 1 of the avatar dialog starts an activity for result; cancelling it must not lead
		// to a crop request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNotEquals("no crop after a cancelled camera", "com.android.camera.action.CROP",
				host.peekNextStartedActivityForResult().intent.getAction());
		child.findViewById(R.id.line_1).performClick();
		// Item 0 starts a pick. Returning a one-byte file uri leads to the next request, whose
		// 80x80 data bitmap ends in a non-empty avatar on the only stored student.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] {1});
		host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Bitmap cropped = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor("avatar", () -> !StubServer.current().store().students.values().iterator().next().avatar.isEmpty());

		child.findViewById(R.id.line_5).performClick();
		// The family member screen receives the child's stid, which the test expects to be 5001
		// for the only student.
		assertEquals(5001, follow(FamilyMemberListActivity.class).getIntent().getIntExtra("stid", 0));
		child.finish();
		// After the child screen finishes, the tab's list must show the new name.
		comeBack(main);
		waitFor("list shows the new name", () -> shows(me, "明明"));
	}

	@Test
	public void H2_aChildLeavesItsClassAndTheFamily() throws Exception {
		String director = Accounts.director("13700000001", "pw1", "阳光幼儿园");
		String teacher = Accounts.teacher(director, "13700000002", "pw2", "王老师");
		Accounts.join(Accounts.parent("13800000001", "pw1", "小明"), classOf(director, "大一班", teacher).cid, teacher);
		MainActivity main = Accounts.login("13800000001", "pw1");
		ChildListActivity me = tab(main, 3);
		waitFor("children", () -> shows(me, "小明"));
		((ListView) me.findViewById(R.id.primary_listView)).performItemClick(null, 0, 0);
		ChildInfoActivity child = follow(ChildInfoActivity.class);

		// line_6, which opens the kindergarten search, is hidden while the child is in a class;
		// after leaving, it shows and the stored cid becomes 0.
		assertFalse(child.findViewById(R.id.line_6).isShown());
		child.findViewById(R.id.exit_class_button).performClick();
		confirm();
		waitFor("class left", () -> child.findViewById(R.id.line_6).isShown());
		assertEquals(0, StubServer.current().store().students.get(5001).cid);
		child.findViewById(R.id.line_6).performClick();
		follow(SearchKindergartenActivity.class);

		// Deleting the child after confirmation finishes the screen, and the child drops out of
		// the tab's list.
		child.findViewById(R.id.delete_child).performClick();
		confirm();
		waitFor("child removed", child::isFinishing);
		comeBack(main);
		waitFor("list without the child", () -> !shows(me, "小明"));
	}

	@Test
	public void H5_theOlderPersonalScreens() throws Exception {
		Accounts.parent("13800000001", "pw1", "小明");
		Accounts.login("13800000001", "pw1");
		// PersonalActivity is built directly rather than reached through the tabs.
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		waitFor("name", () -> shows(personal, "家长0001"));
		// Rows and screens pair by index, from line_1 to PersonalInfoActivity through line_6 to
		// FeatureSetActivity; line_4 is not tapped.
		int[] rows = {R.id.line_1, R.id.line_2, R.id.line_3, R.id.line_5, R.id.line_6};
		List<Class<? extends Activity>> opened = List.of(PersonalInfoActivity.class, SearchKindergartenActivity.class, ChildListActivity.class,
				FamilyMemberListActivity.class, FeatureSetActivity.class);
		for (int i = 0; i < rows.length; i++) {
			personal.findViewById(rows[i]).performClick();
			follow(opened.get(i));
		}

		FeatureSetActivity settings = Robolectric.buildActivity(FeatureSetActivity.class).setup().get();
		Switch classNotices = settings.findViewById(R.id.switch_notice);
		// The switch becomes checked once the settings load.
		waitFor("switches", classNotices::isChecked);
		classNotices.performClick();
		waitFor("class notices off", () -> StubServer.current().store().accountByMobile("13800000001").banNotify.contains("1"));
		// line_1 asks for confirmation, and line_3 opens the about screen with its version text.
		settings.findViewById(R.id.line_1).performClick();
		confirm();
		settings.findViewById(R.id.line_3).performClick();
		assertTrue(shows(follow(AboutUsViewActivity.class), "版本 1.0"));
		// The token is kept before logout so the test can check that the server dropped its
		// session.
		String token = MyApplication.token;
		settings.findViewById(R.id.logout_button).performClick();
		confirm();
		// Logout must open NormalActivityGroup with both NEW_TASK and CLEAR_TASK set, so the old
		// task is cleared.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				follow(NormalActivityGroup.class).getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertFalse(StubServer.current().store().sessions.containsKey(token));

		// A second login checks that logging out from PersonalActivity also finishes that screen.
		Accounts.login("13800000001", "pw1");
		PersonalActivity again = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		again.findViewById(R.id.logout_button).performClick();
		confirm();
		follow(NormalActivityGroup.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void H5_aTeacherAnswersJoinRequests() throws Exception {
		String director = Accounts.director("13700000001", "pw1", "阳光幼儿园");
		Clazz c = classOf(director, "大一班", Accounts.teacher(director, "13700000002", "pw2", "王老师"));
		// Both parents apply to the class; the assertions at the end read these same gate objects
		// after the answers.
		Gate first = gate(Accounts.apply(Accounts.parent("13800000001", "pw1", "小明"), c.cid));
		Gate second = gate(Accounts.apply(Accounts.parent("13800000002", "pw2", "小红"), c.cid));
		staffLogin("13700000002", "pw2");
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.line_5).performClick();
		ApplyActivity apply = follow(ApplyActivity.class);
		// The ListView inside the pull-to-refresh view has the id android.R.id.list.
		ListView list = apply.findViewById(R.id.pullToRefreshListView).findViewById(android.R.id.list);
		waitFor("requests", () -> shows(apply, "小红") && shows(apply, "大一班"));
		// Rows are found by child name rather than by position.
		row(list, "小明").findViewById(R.id.request).performClick();
		waitFor("passed", () -> texts(row(list, "小明")).contains("已通过"));
		row(list, "小红").findViewById(R.id.reject).performClick();
		waitFor("rejected", () -> texts(row(list, "小红")).contains("已拒绝"));
		// Accepting moves the first student into the class, and rejecting sets the second gate to
		// REJECTED.
		assertEquals(c.cid, StubServer.current().store().students.get(first.stid).cid);
		assertEquals(Gate.REJECTED, second.status);
	}
}
