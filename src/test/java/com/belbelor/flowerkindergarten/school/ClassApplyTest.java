/*
 * Drives a parent's class application end to end through the screens and checks the outcome with
 * direct server calls. The test seeds two schools, a class with its teacher and a parent, then
 * logs in as the parent. It follows the no-class dialog into the kindergarten search, filters by
 * district and keyword, applies, revokes and applies again, and finally passes the application as
 * the teacher. The pick and apply helpers compare the latest alert dialog with the one seen before
 * their tap, so they act only on a dialog opened by that tap.
 */
package com.belbelor.flowerkindergarten.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yeylsb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** H4: a parent finds a kindergarten, applies to a class, revokes, applies again and is accepted. */
public class ClassApplyTest extends AppHarness {

	@Test
	public void H4_parentFindsAKindergartenAndAppliesToAClass() throws Exception {
		String director = Accounts.director("13800000001", "pw1", "阳光幼儿园");
		Accounts.clazz(director, "大一班", Accounts.teacher(director, "13800000002", "pw2", "王老师"));
		// A second school is seeded so that the single result checked below shows the keyword
		// filter excluding it.
		Accounts.director("13800000004", "pw4", "星星幼儿园");
		String mum = Accounts.parent("13800000003", "pw3", "小明");

		MainActivity main = Accounts.login("13800000003", "pw3");
		// Switches to the second tab before its activity group is looked up by its id.
		main.getTabHost().setCurrentTab(1);
		ClassActivity tab = current((ClassActivityGroup) main.getLocalActivityManager().getActivity("ClassActivityGroup"));
		tab.findViewById(R.id.class_layout_group).performClick();
		// The parent has no class yet, so tapping the class area brings up a dialog whose positive
		// button leads to the school search.
		waitFor("the no-class dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SearchKindergartenActivity search = follow(SearchKindergartenActivity.class);
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.pullToRefreshListView)).getRefreshableView();

		pick(search, R.id.province, "北京市");
		pick(search, R.id.city, "北京市");
		pick(search, R.id.county, "东城区");
		type(search, R.id.keyWord, "阳光");
		search.findViewById(R.id.search).performClick();
		// The request button exists only once a result row has been drawn, so its presence marks
		// the search as done.
		waitFor("the school found", () -> list.findViewById(R.id.request) != null);
		// The first two texts of the list are the school's name and the picked province, city and
		// county joined with no separator.
		assertEquals(List.of("阳光幼儿园", "北京市北京市东城区"), texts(list).subList(0, 2));
		// The adapter also counts the pull-to-refresh list's header and footer views, so they are
		// subtracted to leave only result rows; one row means the other school was filtered out.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		apply(search, list);
		assertEquals("申请成功", lastToast());
		List<String> shown = texts(search.findViewById(R.id.apply_layout));
		// The application stays under review until the teacher passes it; the assertion message
		// lists every text that was shown.
		assertTrue(shown.toString(), shown.containsAll(List.of("申请状态：审核中", "申请学校：阳光幼儿园", "申请班级：大一班", "申请孩子：小明")));

		search.findViewById(R.id.revoke).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a revoke the search area is shown again, so the same list can be used for the
		// second application.
		waitFor("the search again", () -> search.findViewById(R.id.search_layout).getVisibility() == View.VISIBLE);

		apply(search, list);
		// The pending application is looked up with the parent's token; the cgid it returns is
		// what the pass call needs.
		String cgid = ((JSONObject) Accounts.call("gate/getByStudent", "token", mum)).getString("cgid");
		// The pass is made with a token for the teacher's own mobile and password.
		Accounts.call("gate/pass", "token", Accounts.token("13800000002", "pw2"), "cgid", cgid);
		JSONObject clasx = ((JSONObject) Accounts.call("clasx/getClass", "token", mum)).getJSONObject("clasx");
		// Once the application is passed, the parent's class is the one applied to.
		assertEquals("大一班", clasx.getString("name"));
	}

	/** Taps a district field and picks that name from its list. */
	private static void pick(SearchKindergartenActivity search, int field, String name) {
		// A different latest dialog after this point means the field's tap opened the district
		// list.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The tap sits inside the condition, so every check of the condition taps the field again
		// until a new dialog is the latest.
		waitFor("the districts", () -> {
			search.findViewById(field).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != before;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		// The adapter's items are compared with the name as strings, and the first equal item is
		// clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (name.equals(items.getAdapter().getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// Reached only when no item of the list equals the name.
		throw new AssertionError(name + " not offered");
	}

	/** The first school's apply button, its first class, then the pending application shown. */
	private static void apply(SearchKindergartenActivity search, ListView list) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.findViewById(R.id.request).performClick();
		waitFor("the classes", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// Item 0 is the first class offered; the seeded school has one class.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The application panel becoming visible marks the request as saved and shown.
		waitFor("the application", () -> search.findViewById(R.id.apply_layout).getVisibility() == View.VISIBLE);
	}
}
