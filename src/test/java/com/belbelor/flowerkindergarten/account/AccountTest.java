/*
 * Drives the account flows end to end through the app's screens. Each test seeds accounts through
 * Accounts, starts the app or logs in, then clicks and types as a user would. It waits on the main
 * looper for server replies before checking screens, toasts, values read back from StubServer and
 * logged analytics events. AppHarness resets the login statics and the server before each test;
 * within a test, later steps rely on what earlier logins left behind, such as saved preferences
 * and MyApplication.token.
 */
package com.belbelor.flowerkindergarten.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belbelor.flowerkindergarten.account.Accounts.home;
import static com.belbelor.flowerkindergarten.account.Accounts.shows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AgreementActivity;
import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.LoginActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.RegisterActivity;
import com.belbelor.flowerkindergarten.RegisterKindergartenActivity;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.growUp.NewLeaderHomeActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.belbelor.flowerkindergarten.personal.ChildListActivity;
import com.belbelor.flowerkindergarten.study.StudyMainActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;

import stub.server.StubServer;

/** The accounts jobs A1-A7: start, login, registration, password reset, school registration, expired login, tabs. */
public class AccountTest extends AppHarness {

	@Test
	public void A1_aSavedLoginLogsInByItself() throws Exception {
		// The test expects startApp to go straight to MainActivity, using the login that
		// Accounts.login left behind, without the login form ever being filled in.
		Accounts.parent("13800000003", "pw3", "小明");
		Accounts.login("13800000003", "pw3");
		startApp();
		GrowUpActivity home = home(follow(MainActivity.class));
		waitFor("child name", () -> shows(home, "小明"));
	}

	@Test
	public void A2_eachRoleReachesItsHome() throws Exception {
		// Four accounts are set up: a director, a teacher created from the value the director call
		// returns, a parent with a child, and a parent with no child (null name).
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		Accounts.teacher(director, "13800000002", "pw2", "王老师");
		Accounts.parent("13800000003", "pw3", "小明");
		Accounts.parent("13800000004", "pw4", null);

		// home picks each role's home screen out of MainActivity; each name appears only after the
		// server replies, hence the waits.
		NewLeaderHomeActivity leader = home(Accounts.login("13800000001", "pw1"));
		waitFor("school name", () -> shows(leader, "阳光幼儿园"));
		TeacherHomeActivity teacher = home(Accounts.login("13800000002", "pw2"));
		waitFor("teacher name", () -> shows(teacher, "王老师"));
		GrowUpActivity parent = home(Accounts.login("13800000003", "pw3"));
		waitFor("child name", () -> shows(parent, "小明"));

		// Preferences are cleared so that startApp shows the login screen instead of reusing the
		// parent login saved just before.
		MyApplication.mSharedPreferences.edit().clear().commit();
		NormalActivityGroup group = startApp();
		LoginActivity login = current(group);
		// An empty form is refused on the device itself, so the toast is checked at once without
		// waiting.
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.enter_username_and_password), lastToast());
		Accounts.logIn(login, "13800000004", "wrong");
		waitFor("refusal", () -> "密码错误".equals(lastToast()));
		// A parent who has no child is sent to CreateChildActivity rather than to MainActivity.
		Accounts.logIn(login, "13800000004", "pw4");
		waitFor("create child", () -> current(group) instanceof CreateChildActivity);
	}

	@Test
	public void A3_registerAParentAndCreateTheFirstChild() throws Exception {
		NormalActivityGroup group = startApp();
		current(group).findViewById(R.id.register).performClick();
		RegisterActivity register = current(group);
		type(register, R.id.name, "李妈妈");
		type(register, R.id.phone, "13900000001");
		register.findViewById(R.id.getSmsCode).performClick();
		// The SMS code is read back from StubServer, and the wait covers the round trip of the
		// code request.
		waitFor("sms code", () -> StubServer.lastSmsCode("13900000001") != null);
		type(register, R.id.smsCode, StubServer.lastSmsCode("13900000001"));
		type(register, R.id.password, "secret");
		type(register, R.id.password_confirm, "secret");
		register.findViewById(R.id.do_button).performClick();
		waitFor("create child", () -> current(group) instanceof CreateChildActivity);

		CreateChildActivity create = current(group);
		waitFor("titles", () -> ((TextView) create.findViewById(R.id.relationship_edit)).length() > 0);
		create.findViewById(R.id.relationship_edit).performClick();
		// Item 1 of the relationship dialog is the choice later checked on the server as the title
		// "妈妈"; the wait just before it lets the titles load.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		type(create, R.id.child_name_edit, "小红");
		create.findViewById(R.id.child_birthday_edit).performClick();
		// The date dialog is confirmed with its preset date.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		create.findViewById(R.id.complete).performClick();
		GrowUpActivity home = home(follow(MainActivity.class));
		waitFor("child name", () -> shows(home, "小红"));
		JSONObject relation = (JSONObject) Accounts.call("relation/get", "token", Accounts.token("13900000001", "secret"));
		assertEquals("妈妈", relation.getString("title"));
		// The analytics log must show the student event and must not contain the child's name.
		String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
		assertTrue(events, events.contains("STUDENT_COUNT") && !events.contains("小红"));
	}

	@Test
	public void A3_joinAFamilyByInviteCode() throws Exception {
		// The invite code comes from student/code, called with the value returned for the first
		// parent and passed as its token.
		String code = ((JSONObject) Accounts.call("student/code", "token", Accounts.parent("13800000003", "pw3", "小明")))
				.getString("code");
		Accounts.parent("13800000004", "pw4", null);
		NormalActivityGroup group = startApp();
		Accounts.logIn(current(group), "13800000004", "pw4");
		waitFor("create child", () -> current(group) instanceof CreateChildActivity);
		CreateChildActivity create = current(group);
		// radio_right switches the form to joining by code, and the code is then typed into
		// phone_edit.
		create.findViewById(R.id.radio_right).performClick();
		type(create, R.id.phone_edit, code);
		create.findViewById(R.id.complete).performClick();
		GrowUpActivity home = home(follow(MainActivity.class));
		waitFor("child name", () -> shows(home, "小明"));
	}

	@Test
	public void A4_resetAForgottenPassword() throws Exception {
		Accounts.parent("13800000003", "pw3", "小明");
		NormalActivityGroup group = startApp();
		current(group).findViewById(R.id.forget).performClick();
		RegisterActivity reset = current(group);
		type(reset, R.id.phone, "13800000003");
		reset.findViewById(R.id.getSmsCode).performClick();
		waitFor("sms code", () -> StubServer.lastSmsCode("13800000003") != null);
		// Appending "9" makes the code differ from the one sent, so the first attempt must be
		// refused.
		type(reset, R.id.smsCode, StubServer.lastSmsCode("13800000003") + "9");
		type(reset, R.id.password, "new");
		type(reset, R.id.password_confirm, "new");
		reset.findViewById(R.id.do_button).performClick();
		waitFor("refusal", () -> "验证码错误".equals(lastToast()));
		// The same screen is reused with the correct code, after which the flow must end on the
		// login screen with the success toast.
		type(reset, R.id.smsCode, StubServer.lastSmsCode("13800000003"));
		reset.findViewById(R.id.do_button).performClick();
		waitFor("login screen", () -> current(group) instanceof LoginActivity);
		assertEquals(reset.getString(R.string.reset_password_success), lastToast());
		Accounts.logIn(current(group), "13800000003", "new");
		follow(MainActivity.class);
	}

	@Test
	public void A5_registerAKindergartenAsItsDirector() throws Exception {
		NormalActivityGroup group = startApp();
		// The school registration screen is opened directly as a sub-activity of the login group.
		group.startSubActivity("RegisterKindergartenActivity", new Intent(group, RegisterKindergartenActivity.class));
		RegisterKindergartenActivity register = current(group);
		register.findViewById(R.id.deal).performClick();
		AgreementActivity agreement = follow(AgreementActivity.class);
		String page = shadowOf((WebView) agreement.findViewById(R.id.agreement_webView)).getLastLoadedUrl();
		// The agreement page is fetched from the URL the WebView last loaded, and its text must
		// contain "用户协议".
		assertTrue(new String(new URL(page).openStream().readAllBytes(), "UTF-8").contains("用户协议"));

		for (int picker : new int[] {R.id.province, R.id.city, R.id.county}) {
			// District lists arrive from the server, so the picker is clicked again on each pass
			// until its dialog shows. Item 0 is then chosen for province, city and county, in that
			// order.
			waitFor("districts", () -> {
				register.findViewById(picker).performClick();
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			});
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		type(register, R.id.school_name, "阳光幼儿园");
		type(register, R.id.leader_name, "张园长");
		type(register, R.id.phone, "13700000001");
		register.findViewById(R.id.getSmsCode).performClick();
		waitFor("sms code", () -> StubServer.lastSmsCode("13700000001") != null);
		type(register, R.id.smsCode, StubServer.lastSmsCode("13700000001"));
		type(register, R.id.password, "pw");
		type(register, R.id.password_confirm, "pw");
		type(register, R.id.register_code, "REG-1");
		register.findViewById(R.id.do_button).performClick();
		NewLeaderHomeActivity home = home(follow(MainActivity.class));
		// A successful registration starts MainActivity and finishes the login group.
		assertTrue(group.isFinishing());
		waitFor("school name", () -> shows(home, "阳光幼儿园"));
		// the analytics event counts the director but carries no name or mobile
		String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
		assertTrue(events, events.contains("LEADER_COUNT") && !events.contains("张园长") && !events.contains("13700000001"));
	}

	@Test
	public void A6_anExpiredLoginReturnsToTheLoginScreen() throws Exception {
		Accounts.parent("13800000003", "pw3", "小明");
		MainActivity main = Accounts.login("13800000003", "pw3");
		// The token is destroyed on the server, and the switch to tab 3 is then expected to make a
		// request that fails as expired.
		Accounts.call("token/destroy", "token", MyApplication.token);
		main.getTabHost().setCurrentTab(3);
		// The app must answer with a new NormalActivityGroup showing the server's expired-login
		// message, with the phone number kept and the password cleared.
		NormalActivityGroup group = follow(NormalActivityGroup.class);
		assertEquals(StubServer.LOGIN_EXPIRED, lastToast());
		LoginActivity login = current(group);
		assertEquals("13800000003", ((TextView) login.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void A7_theTabsOpenTheirRootScreensForEachRole() throws Exception {
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		Accounts.teacher(director, "13800000002", "pw2", "王老师");
		Accounts.parent("13800000003", "pw3", "小明");
		Class<?>[] homes = {NewLeaderHomeActivity.class, TeacherHomeActivity.class, GrowUpActivity.class};
		MainActivity main = null;
		for (int i = 0; i < 3; i++) {
			// Phones 13800000001 to 13800000003 with passwords pw1 to pw3 log in as director,
			// teacher and parent in turn.
			main = Accounts.login("1380000000" + (i + 1), "pw" + (i + 1));
			// Only tab 0's root screen differs by role; tabs 1 to 3 open the same screens for all
			// three roles.
			Class<?>[] roots = {homes[i], ClassActivity.class, StudyMainActivity.class, ChildListActivity.class};
			for (int tab = 3; tab >= 0; tab--) {
				main.getTabHost().setCurrentTab(tab);
				assertEquals(roots[tab], home(main).getClass());
			}
		}
		// main is the parent's MainActivity, left over from the last pass of the loop.
		main.getTabHost().setCurrentTab(2);
		StudyMainActivity study = home(main);
		int[] buttons = {R.id.study_poetry, R.id.study_song, R.id.study_story};
		int[] titles = {R.string.poem, R.string.song, R.string.story};
		// Each study button must open WebViewActivity with the matching title and a URL ending in
		// its list path; for example, the poetry button (k = 0) gives a URL ending in "/list/9/".
		String[] pages = {"/list/9/", "/list/2/", "/list/3/"};
		for (int k = 0; k < 3; k++) {
			study.findViewById(buttons[k]).performClick();
			WebViewActivity web = follow(WebViewActivity.class);
			assertEquals(study.getString(titles[k]), ((TextView) web.findViewById(R.id.title)).getText().toString());
			assertTrue(shadowOf((WebView) web.findViewById(R.id.study_webView)).getLastLoadedUrl().endsWith(pages[k]));
		}
	}
}
