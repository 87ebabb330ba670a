/*
 * Covers class and school notices end to end: a teacher publishing, editing and deleting a class
 * notice with photos; a parent's list marking notices unread until opened, including one shown as
 * a web page; and a director's unsent school notice kept as a draft, then cleared once it is
 * published or after leaving an edit. Each test builds its school and accounts first, then acts
 * through the screens and waits on their views. Direct server calls and the StubServer store set
 * up or change data that the screens themselves could not.
 */
package com.belbelor.flowerkindergarten.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeCreateActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeDetailActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeWebDetailActivity;
import com.belbelor.flowerkindergarten.growUp.NewLeaderHomeActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stub.server.StubServer;

/** E1: class and school notices. */
public class NoticeTest extends AppHarness {

	@Test
	public void E1_teacherPublishesModifiesAndDeletesAClassNotice() throws Exception {
		Steps.school();
		Steps.photosOnPhone(2);
		TeacherHomeActivity home = Steps.login(Steps.TEACHER, 0);
		home.findViewById(R.id.teacher_notice).performClick();
		ClassNoticeActivity list = follow(ClassNoticeActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		waitFor("the list", () -> !list.mpDialog.isShowing());
		list.findViewById(R.id.notice).performClick();
		ClassNoticeCreateActivity create = follow(ClassNoticeCreateActivity.class);
		// An empty notice is refused with the title error, which shows that the title is checked
		// before the content.
		create.findViewById(R.id.complete_text).performClick();
		assertEquals(create.getString(R.string.notice_title_error), lastToast());
		type(create, R.id.content1, "春游通知");
		type(create, R.id.content2, "周五去公园，请带水壶。");
		slot(create, 1, R.id.photo).performClick();
		// Both phone pictures are picked from the first slot, so they fill slots one and two; slot
		// two's delete control appearing confirms this.
		Steps.pick(2);
		waitFor("two photos", () -> slot(create, 2, R.id.delete).isShown());
		create.findViewById(R.id.complete_text).performClick();
		waitFor("publishing", create::isFinishing);
		// On return the list must come to show the new title together with the teacher's name.
		Accounts.comeBack(list);
		waitFor("the new notice", () -> texts(rows).contains("春游通知"));
		assertTrue(texts(rows).contains("李老师"));

		// Row 0 is the new notice, the only one in the list.
		shadowOf(rows).performItemClick(0);
		ClassNoticeDetailActivity detail = follow(ClassNoticeDetailActivity.class);
		// The setting control being shown is the sign that the detail has loaded.
		waitFor("the notice", () -> detail.findViewById(R.id.setting).isShown());
		assertTrue(detail.findViewById(R.id.photo_02).isShown());
		detail.findViewById(R.id.setting).performClick();
		detail.findViewById(R.id.modify).performClick();
		ClassNoticeCreateActivity modify = follow(ClassNoticeCreateActivity.class);
		assertEquals("春游通知", ((TextView) modify.findViewById(R.id.content1)).getText().toString());
		// Removing the second photo before saving leaves one, which the detail later shows in
		// photo_01 with photo_02 hidden.
		slot(modify, 2, R.id.delete).performClick();
		type(modify, R.id.content1, "春游改期");
		modify.findViewById(R.id.complete_text).performClick();
		waitFor("the change", modify::isFinishing);
		Accounts.comeBack(detail);
		waitFor("the changed notice", () -> texts(detail.getWindow().getDecorView()).contains("春游改期"));
		assertFalse(detail.findViewById(R.id.photo_02).isShown());
		assertTrue(detail.findViewById(R.id.photo_01).isShown());

		// Deleting asks for confirmation, and the positive button of the latest dialog gives it.
		detail.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the removal", detail::isFinishing);
		Accounts.comeBack(list);
		// With its only notice removed, the list's adapter ends up with no rows.
		waitFor("the empty list", () -> rows.getAdapter().getCount() == 0);
	}

	@Test
	public void E1_parentSeesClassNoticesUnreadUntilOpened() throws Exception {
		Steps.school();
		String teacher = Steps.token(Steps.TEACHER);
		// Both notices are published directly with forSchool "0"; the later one, whose bid is
		// kept, must come first in the list.
		Steps.call("bulletin/publish", teacher, "forSchool", "0", "title", "运动会", "content", "下周一举行");
		int bid = Steps.call("bulletin/publish", teacher, "forSchool", "0", "title", "家长会", "content", "见网页").getInt("bid");
		String page = StubServer.current().baseUrl() + "/html/agreement.html";
		// With a url set on the stored bulletin, opening it is expected to reach the web detail
		// screen instead of the plain one.
		StubServer.current().store().bulletins.get(bid).url = page; // a notice with a page, made in the back office

		ClassActivity tab = Steps.login(Steps.PARENT, 1);
		waitFor("the child's class", () -> texts(tab.getWindow().getDecorView()).contains("小一班"));
		tab.findViewById(R.id.class_layout_notice).performClick();
		ClassNoticeActivity list = follow(ClassNoticeActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		waitFor("the notices", () -> rows.getAdapter().getCount() == 2);
		// The parent sees both notices but not the button to write one.
		assertFalse(list.findViewById(R.id.notice).isShown());
		// Indices 0 and 4 are the titles of the first and second rows, since each row contributes
		// four texts here.
		assertEquals(Arrays.asList("家长会", "运动会"), Arrays.asList(texts(rows).get(0), texts(rows).get(4))); // newest first
		assertTrue(rows.getChildAt(0).findViewById(R.id.unread).isShown());

		shadowOf(rows).performItemClick(0);
		ClassNoticeWebDetailActivity web = follow(ClassNoticeWebDetailActivity.class);
		// The load is confirmed through the WebView shadow's last loaded url, which must equal the
		// page set above.
		waitFor("the page", () -> page.equals(shadowOf((WebView) web.findViewById(R.id.notice_web_view)).getLastLoadedUrl()));
		// The parent cannot change the web notice, so its setting control stays hidden.
		assertFalse(web.findViewById(R.id.setting).isShown());
		Accounts.comeBack(list);
		// On return, only the opened row loses its unread mark.
		waitFor("the read mark", () -> !rows.getChildAt(0).findViewById(R.id.unread).isShown());

		// A freshly opened list still shows the first notice as read and the second as unread, so
		// the mark outlives the screen.
		tab.findViewById(R.id.class_layout_notice).performClick();
		ListView again = ((ClassNoticeActivity) follow(ClassNoticeActivity.class)).findViewById(R.id.listView);
		waitFor("the notices again", () -> again.getAdapter().getCount() == 2);
		assertTrue(again.getChildAt(0).findViewById(R.id.readed).isShown());
		assertTrue(again.getChildAt(1).findViewById(R.id.unread).isShown());
	}

	@Test
	public void E1_directorKeepsADraftOfASchoolNotice() throws Exception {
		Steps.school();
		NewLeaderHomeActivity home = Steps.login(Steps.DIRECTOR, 0);
		home.findViewById(R.id.teacher_notice).performClick();
		ClassNoticeActivity list = follow(ClassNoticeActivity.class);
		waitFor("the list", () -> !list.mpDialog.isShowing());
		// A director's list carries the kindergarten notice label, marking it as the school notice
		// list.
		assertTrue(texts(list.getWindow().getDecorView()).contains(list.getString(R.string.kindergarten_notice)));
		list.findViewById(R.id.notice).performClick();
		ClassNoticeCreateActivity create = follow(ClassNoticeCreateActivity.class);
		type(create, R.id.content1, "元旦放假");
		// A title without content is refused with the content error.
		create.findViewById(R.id.complete_text).performClick();
		assertEquals(create.getString(R.string.notice_content_error), lastToast());
		// Leaving after confirming keeps what was typed, so the next create screen opens with the
		// same title.
		leave(create);

		list.findViewById(R.id.notice).performClick();
		ClassNoticeCreateActivity draft = follow(ClassNoticeCreateActivity.class);
		assertEquals("元旦放假", ((TextView) draft.findViewById(R.id.content1)).getText().toString());
		type(draft, R.id.content2, "1月1日至3日放假");
		draft.findViewById(R.id.complete_text).performClick();
		waitFor("publishing", draft::isFinishing);
		Steps.destroy(draft);
		Accounts.comeBack(list);
		ListView rows = list.findViewById(R.id.listView);
		waitFor("the school notice", () -> texts(rows).contains("元旦放假"));

		shadowOf(rows).performItemClick(0);
		ClassNoticeDetailActivity detail = follow(ClassNoticeDetailActivity.class);
		waitFor("the notice", () -> detail.findViewById(R.id.setting).isShown());
		detail.findViewById(R.id.modify).performClick();
		// Leaving a screen opened to modify a published notice must not leave a draft behind, so a
		// new notice starts with an empty title.
		leave(follow(ClassNoticeCreateActivity.class));
		list.findViewById(R.id.notice).performClick();
		ClassNoticeCreateActivity fresh = follow(ClassNoticeCreateActivity.class);
		assertEquals("", ((TextView) fresh.findViewById(R.id.content1)).getText().toString());

		// removed on another phone meanwhile: the notice does not load, and Modify opens nothing
		int bid = StubServer.current().store().bulletins.keySet().iterator().next();
		Steps.call("bulletin/remove", Steps.token(Steps.DIRECTOR), "bid", String.valueOf(bid));
		shadowOf(rows).performItemClick(0);
		ClassNoticeDetailActivity gone = follow(ClassNoticeDetailActivity.class);
		waitFor("the refusal", () -> "公告不存在或已被删除".equals(lastToast()));
		gone.findViewById(R.id.setting).performClick();
		gone.findViewById(R.id.modify).performClick();
		// A null here means no activity start is pending, so Modify did not open the create
		// screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Back, confirmed: the screen finishes and is destroyed. */
	private static void leave(ClassNoticeCreateActivity create) {
		// Back shows a confirm dialog; confirming finishes the screen, and destroy then runs as
		// Android would, which the draft checks rely on before the next create screen opens.
		create.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("leaving", create::isFinishing);
		Steps.destroy(create);
	}

	private static View slot(ClassNoticeCreateActivity create, int n, int id) {
		// Only the first two slots are mapped, so n must be 1 or 2; a larger n throws
		// ArrayIndexOutOfBoundsException.
		int[] slots = {R.id.photo_include_01, R.id.photo_include_02};
		return create.findViewById(slots[n - 1]).findViewById(id);
	}
}
