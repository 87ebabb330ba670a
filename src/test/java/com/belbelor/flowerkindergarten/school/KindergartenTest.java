/*
 * Tests the school profile screens for directors, teachers and parents. The director's test edits
 * the introduction with two uploaded photos and the contact record, reopens the introduction to
 * see both kept, fetches the preview page over HTTP and checks the last recorded share. The other
 * two tests seed sections and contact details through school/modify calls, then check that a
 * teacher sees them read-only, and that the older edit screen lets the director edit the record
 * and lets a parent leave the class. pickFromPhone hands pictures to the image chooser's static
 * listener through reflection instead of driving the chooser screen.
 */
package com.belbelor.flowerkindergarten.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.growUp.NewLeaderHomeActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenEditActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenInfoActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenInfoModifyActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenModifyActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import stub.server.StubServer;

/** H3: the school's introduction, contact record, preview and sharing. */
public class KindergartenTest extends AppHarness {

	@Test
	public void H3_directorEditsTheIntroductionAndContactThenPreviewsAndSharesIt() throws Exception {
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		String teacher = Accounts.teacher(director, "13800000002", "pw2", "王老师");
		// The parent joins the class so that the student count checked below is one.
		Accounts.join(Accounts.parent("13800000003", "pw3", "小明"), Accounts.clazz(director, "大一班", teacher), teacher);

		NewLeaderHomeActivity home = Accounts.home(Accounts.login("13800000001", "pw1"));
		home.findViewById(R.id.teacher_photo).performClick();
		KindergartenActivity school = follow(KindergartenActivity.class);
		// The count layout's texts must equal this list exactly, each number before its label, for
		// classes, teachers and students.
		waitFor("the counts", () -> texts(school.findViewById(R.id.school_count_layout))
				.equals(List.of("1个", "班级", "2人", "老师", "1人", "学生")));
		ListView rows = school.findViewById(R.id.listView);
		// Seven rows; row 0 is the introduction and row 6 the contact record, as the clicks below
		// use them.
		assertEquals(7, rows.getAdapter().getCount());

		// performItemClick with a null view calls the list's item-click listener for position 0 as
		// a tap would.
		rows.performItemClick(null, 0, 0);
		KindergartenInfoModifyActivity intro = follow(KindergartenInfoModifyActivity.class);
		assertEquals("幼儿园简介", texts(intro.findViewById(R.id.title)).get(0));
		type(intro, R.id.content, "我们有一个大操场");
		// The first photo slot's photo view opens the album chooser.
		intro.findViewById(R.id.photo_include_01).findViewById(R.id.photo).performClick();
		follow(ChooseAlbumActivity.class);
		// The chooser screen is not driven; its listener receives two pictures directly.
		pickFromPhone(2);
		// The count text reads two photos only once both uploads are done.
		waitFor("two photos uploaded", () -> texts(intro.findViewById(R.id.photo_count)).equals(List.of("共2张")));
		intro.findViewById(R.id.complete).performClick();
		// The editor finishes itself after the section is saved, so finishing marks the save.
		waitFor("section saved", intro::isFinishing);

		rows.performItemClick(null, 6, 6);
		KindergartenModifyActivity contact = follow(KindergartenModifyActivity.class);
		assertEquals("阳光幼儿园", texts(contact.findViewById(R.id.name)).get(0));
		type(contact, R.id.tel, "010-88886666");
		type(contact, R.id.address, "花园路1号");
		contact.findViewById(R.id.complete).performClick();
		waitFor("contact saved", contact::isFinishing);

		// Returns to the school screen and lets pending work run before the introduction is opened
		// again from its list.
		Accounts.comeBack(school);
		settle();
		rows.performItemClick(null, 0, 0);
		KindergartenInfoModifyActivity again = follow(KindergartenInfoModifyActivity.class);
		// The reopened introduction shows the saved text and photo count, so both reached the
		// server.
		assertEquals("我们有一个大操场", texts(again.findViewById(R.id.content)).get(0));
		assertEquals("共2张", texts(again.findViewById(R.id.photo_count)).get(0));

		// Setting, then modify, opens the web preview of the school.
		school.findViewById(R.id.setting).performClick();
		school.findViewById(R.id.modify).performClick();
		WebViewActivity preview = follow(WebViewActivity.class);
		// The URL the WebView last loaded is fetched over a plain connection so the page's HTML
		// can be searched.
		String url = shadowOf((WebView) preview.findViewById(R.id.study_webView)).getLastLoadedUrl();
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Splitting on the image tag gives one more part than there are images, so three parts
		// means exactly the two uploaded photos.
		assertTrue(page, page.contains("阳光幼儿园") && page.contains("幼儿园简介") && page.contains("我们有一个大操场")
				&& page.contains("010-88886666") && page.contains("花园路1号") && page.split("<img").length == 3);

		school.findViewById(R.id.setting).performClick();
		school.findViewById(R.id.share).performClick();
		// The last recorded share is its kind, title, text and the preview's URL joined by
		// vertical bars; the same URL shows the shared link is the previewed page.
		assertEquals("OnekeyShare|园长0001的幼儿园|我是园长0001老师，欢迎来看看我们的幼儿园！|" + url,
				ShareSDK.shared.get(ShareSDK.shared.size() - 1));
	}

	@Test
	public void H3_otherRolesReadTheSectionsAndContact() throws Exception {
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		Accounts.teacher(director, "13800000002", "pw2", "王老师");
		// A section is stored as a photos value holding one JSON object with a category, its text
		// and optional image URLs; this one carries one image served by the stub server.
		Accounts.call("school/modify", "token", director, "photos",
				"{\"category\":\"师资力量\",\"text\":\"老师都很有经验\",\"images\":[\"" + StubServer.current().baseUrl() + "/images/logo.png\"]}");
		Accounts.call("school/modify", "token", director, "photos", "{\"category\":\"荣誉资质\",\"text\":\"市级示范园\"}");
		Accounts.call("school/modify", "token", director, "name", "阳光幼儿园", "tel", "010-88886666");

		// The screen built below reads the teacher's session from this login.
		Accounts.login("13800000002", "pw2");
		// No teacher's screen opens it: started by an intent.
		KindergartenActivity school = Robolectric.buildActivity(KindergartenActivity.class).setup().get();
		// For a teacher the count area is hidden.
		assertEquals(View.GONE, school.findViewById(R.id.school_count_layout).getVisibility());
		waitFor("school name", () -> texts(school.findViewById(R.id.title)).contains("阳光幼儿园"));
		ListView rows = school.findViewById(R.id.listView);
		// Rows 3 and 4 open the two seeded sections in the read-only section screen.
		rows.performItemClick(null, 3, 3);
		KindergartenInfoActivity section = follow(KindergartenInfoActivity.class);
		assertEquals(List.of("师资力量", "老师都很有经验", "共1张"), List.of(text(section, R.id.title),
				text(section, R.id.content), text(section, R.id.photo_count)));
		rows.performItemClick(null, 4, 4);
		KindergartenInfoActivity honor = follow(KindergartenInfoActivity.class);
		// A section with no images still shows its text.
		assertEquals(List.of("市级示范园"), texts(honor.findViewById(R.id.content)));

		rows.performItemClick(null, 6, 6);
		KindergartenModifyActivity contact = follow(KindergartenModifyActivity.class);
		assertEquals("010-88886666", text(contact, R.id.tel));
		// For a teacher the contact editor disables its fields and hides the complete button.
		assertFalse(contact.findViewById(R.id.tel).isEnabled());
		assertEquals(View.GONE, contact.findViewById(R.id.complete).getVisibility());
	}

	@Test
	public void H3_theOlderSchoolScreenByIntentEditsTheRecordOrLeavesTheClass() throws Exception {
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		String teacher = Accounts.teacher(director, "13800000002", "pw2", "王老师");
		// The description is seeded because the older screen and its editor both show it.
		Accounts.call("school/modify", "token", director, "name", "阳光幼儿园", "tel", "010-88886666",
				"description", "一所快乐的幼儿园");
		String mum = Accounts.parent("13800000003", "pw3", "小明");
		Accounts.join(mum, Accounts.clazz(director, "大一班", teacher), teacher);

		Accounts.login("13800000001", "pw1");
		// The older screen is built with the director logged in, so its setting button opens the
		// record's editor.
		KindergartenEditActivity screen = olderScreen();
		waitFor("the record", () -> texts(screen.getWindow().getDecorView())
				.containsAll(List.of("阳光幼儿园", "010-88886666", "一所快乐的幼儿园")));
		screen.findViewById(R.id.setting).performClick();
		KindergartenModifyActivity editor = follow(KindergartenModifyActivity.class);
		assertEquals("一所快乐的幼儿园", text(editor, R.id.description));
		// For the director the description field is editable.
		assertTrue(editor.findViewById(R.id.description).isEnabled());

		Accounts.login("13800000003", "pw3");
		KindergartenEditActivity parents = olderScreen();
		waitFor("the school", () -> texts(parents.findViewById(R.id.title)).contains("阳光幼儿园"));
		parents.findViewById(R.id.setting).performClick();
		// For a parent the setting button asks to leave the class; confirming leads to the school
		// search.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(SearchKindergartenActivity.class);
		// An empty JSON object from clasx/getClass means the parent no longer has a class.
		assertEquals(0, ((JSONObject) Accounts.call("clasx/getClass", "token", mum)).length());
	}

	/**
	 * Builds and sets up the older edit screen from an intent naming only its class, under
	 * whichever account logged in last.
	 */
	private static KindergartenEditActivity olderScreen() {
		return Robolectric.buildActivity(KindergartenEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KindergartenEditActivity.class)).setup().get();
	}

	/**
	 * The first text found under the view with that id.
	 */
	private static String text(android.app.Activity screen, int id) {
		return texts(screen.findViewById(id)).get(0);
	}

	/** The host's part of the album: n pictures on the phone, handed to the chooser's listener as the chooser hands them. */
	static void pickFromPhone(int n) throws Exception {
		// The listener is a static field of the chooser, so it is read with a null instance once
		// access is opened.
		Field listener = ChooseImageActivity.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((ChooseImageActivity.OnChooseImageListener) listener.get(null)).onChoose(Accounts.picturesOnPhone(n));
	}
}
