/*
 * Robolectric tests of a child's family. C1 seeds a parent with two children and binds two
 * relatives by the invite code through server calls. It then logs in and goes through the family
 * list, a member's detail, their page, removal, a title, nickname and role edit, the second
 * child's family, and an edit while the server is stopped. C2 refreshes, shares and sends an
 * invite code, then has a second parent join with a wrong code and then the right one. The small
 * helpers open the family list, read a screen's texts, tap list rows and pick items from the list
 * dialog on top. All of them rely on the StubServer state and the MyApplication statics that login
 * sets.
 */
package com.belbelor.flowerkindergarten.family;

import static com.belbelor.flowerkindergarten.account.Accounts.call;
import static com.belbelor.flowerkindergarten.account.Accounts.comeBack;
import static com.belbelor.flowerkindergarten.account.Accounts.tab;
import static com.belbelor.flowerkindergarten.family.FamilySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberDetailActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberEditActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.flowerkindergarten.personal.ChildInfoActivity;
import com.belbelor.flowerkindergarten.personal.ChildListActivity;
import com.belbelor.flowerkindergarten.personal.MyFamilyActivity;
import com.belbelor.flowerkindergarten.personal.PersonalInfoActivity;
import com.tordara.yeylsb.R;

import cn.sharesdk.framework.ShareSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.server.StubServer;

/** Issue 5: a child's family, its members' titles and roles, and invitations. */
public class FamilyTest extends AppHarness {
	/**
	 * These are the mobiles of the three parents. Each test registers only those it needs, and C2
	 * uses UNCLE only as an invite target.
	 */
	static final String DAD = "13800000001", GRANDMA = "13800000002", UNCLE = "13800000003";

	/** The family list of the logged-in parent's child, opened from the growth tab's caller text. */
	static FamilyMemberListActivity openFamily(MainActivity main) {
		// Tab 0 is the growth tab, whose caller text opens the family list.
		GrowUpActivity home = tab(main, 0);
		// The caller is tapped only after the app has set MyApplication.userChildRole.
		waitFor("the child's role", () -> MyApplication.userChildRole != null);
		home.findViewById(R.id.caller).performClick();
		return follow(FamilyMemberListActivity.class);
	}

	static List<String> screen(Activity a) {
		// The texts of the whole window in drawing order. C1 depends on that order when it reads
		// the line that follows a name.
		return texts(a.getWindow().getDecorView());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tapRow(Activity a, int list, int row) {
		ListView rows = a.findViewById(list);
		// The click is performed with a null view, and the row index serves as both position and
		// id.
		rows.performItemClick(null, row, row);
	}

	/** Picks an item of the list dialog on top, after drawing its rows as a phone would. */
	static void pick(int item) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Builds every row through the adapter first, as the phone would while drawing the dialog,
		// before the click is sent to the chosen item.
		for (int i = 0; i < items.getCount(); i++) {
			items.getAdapter().getView(i, null, items);
		}
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		waitFor("the pick", () -> true);
	}

	@Test
	public void C1_familyMembersShownEditedAndRemoved() throws Exception {
		// Only dad creates children, each one titled as his. One code then binds both relatives.
		String dad = parent(DAD, "王大伟");
		String grandmaToken = parent(GRANDMA, "李秀英"), uncleToken = parent(UNCLE, "王小明");
		for (String child : List.of("王小宝", "王二宝")) {
			Accounts.child(dad, child, "2021-05-01", "爸爸");
		}
		String code = ((JSONObject) call("student/code", "token", dad)).getString("code");
		call("relation/bind", "token", grandmaToken, "code", code, "title", "奶奶", "nickname", "奶奶");
		call("relation/bind", "token", uncleToken, "code", code, "title", "叔叔", "nickname", "小叔");
		// null skips the create-child screen, because dad already has two children.
		MainActivity main = login(DAD, null);

		FamilyMemberListActivity list = openFamily(main);
		// Waits for the nickname of the last relative bound, then takes one snapshot that all
		// three checks read.
		waitFor("three relatives", () -> screen(list).contains("小叔"));
		List<String> shown = screen(list);
		assertTrue(shown.toString(), shown.contains("王小宝") && shown.contains("王大伟") && shown.contains("奶奶"));
		// The line after each name holds the visit count. Dad has one visit from this login, and
		// the uncle, who never logged in, has none.
		assertTrue(shown.toString(), shown.get(shown.indexOf("王大伟") + 1).startsWith("来过1次 最近："));
		assertTrue(shown.toString(), shown.get(shown.indexOf("小叔") + 1).startsWith("来过0次 最近："));

		// the uncle's detail, his own page, and his removal by the admin guardian
		tapRow(list, R.id.unScrollableListView, 2);
		FamilyMemberDetailActivity uncle = follow(FamilyMemberDetailActivity.class);
		assertTrue(screen(uncle).containsAll(List.of("叔叔", "普通亲")));
		// Row 1 of the detail's own list opens the uncle's personal page.
		tapRow(uncle, R.id.unScrollableListView, 1);
		PersonalInfoActivity page = follow(PersonalInfoActivity.class);
		waitFor("the uncle's page", () -> screen(page).contains("王小明"));
		// Deleting from the detail asks for a confirmation; the positive button sends the removal
		// and closes the detail.
		uncle.findViewById(R.id.delete_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the detail closed", uncle::isFinishing);
		// Returning to the list is what makes it reload without the uncle.
		comeBack(list);
		waitFor("the uncle gone", () -> !screen(list).contains("小叔"));

		// grandma made admin with a new title and nickname: each choice stays while the next is made
		tapRow(list, R.id.unScrollableListView, 1);
		FamilyMemberDetailActivity grandma = follow(FamilyMemberDetailActivity.class);
		grandma.findViewById(R.id.edit).performClick();
		FamilyMemberEditActivity edit = follow(FamilyMemberEditActivity.class);
		// Waits for the spinner that covers the edit screen's loading before any button is used.
		idle();
		edit.findViewById(R.id.role_button).performClick();
		// Item 0 of the role dialog is the admin role, as the assertion below shows.
		pick(0);
		edit.editRelationship(null); // the "choose" button beside the title field
		// Item 5 of the title list gives the title that the assertion below reads.
		pick(5);
		assertEquals(List.of("外婆", "管理员"), List.of(text(edit, R.id.relationship_button), text(edit, R.id.role_button)));
		// Typing over the picked title replaces it; the role picked before is kept.
		type(edit, R.id.relationship_button, "姥姥");
		edit.findViewById(R.id.nickname_button).performClick();
		AlertDialog nickname = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) nickname.findViewById(R.id.edit_one)).setText("秀英");
		nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the nickname", () -> !nickname.isShowing());
		assertEquals(List.of("姥姥", "秀英", "管理员"), List.of(text(edit, R.id.relationship_button),
				text(edit, R.id.nickname_button), text(edit, R.id.role_button)));
		// Saves by calling the click handler directly with a null view.
		edit.saveFamilyMember(null);
		waitFor("saved", edit::isFinishing);
		// Robolectric does not hand results back between activities by itself, so the edit's
		// result is passed to the detail here to make it refresh.
		shadowOf(grandma).receiveResult(edit.getIntent(),
				Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitFor("the edited detail", () -> screen(grandma).containsAll(List.of("姥姥", "管理员")));
		grandma.finish();
		comeBack(list);
		waitFor("grandma renamed", () -> screen(list).contains("秀英"));
		ListView rows = list.findViewById(R.id.unScrollableListView);
		// Only grandma's row shows the admin mark now, so the admin role moved away from dad's
		// row.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.admin).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.admin).getVisibility());

		// the second child's family, from its info in the personal tab (he is now the only child dad guards)
		ChildListActivity children = tab(main, 3);
		waitFor("two children", () -> screen(children).contains("王二宝"));
		// Row 0 is the second child, as the name checked below shows.
		tapRow(children, R.id.primary_listView, 0);
		follow(ChildInfoActivity.class).findViewById(R.id.line_5).performClick();
		FamilyMemberListActivity second = follow(FamilyMemberListActivity.class);
		waitFor("its family", () -> screen(second).contains("王大伟"));
		assertEquals("王二宝", text(second, R.id.name));
		// Grandma's nickname is missing here because the relatives were bound to the first child's
		// family only.
		assertFalse(screen(second).contains("秀英"));

		// offline, the titles cannot load: the "choose" button waits for them
		tapRow(second, R.id.unScrollableListView, 0);
		FamilyMemberDetailActivity me = follow(FamilyMemberDetailActivity.class);
		// Stopping the server makes the title list fail to load when the edit screen opens.
		StubServer.current().stop();
		me.findViewById(R.id.edit).performClick();
		FamilyMemberEditActivity offline = follow(FamilyMemberEditActivity.class);
		idle();
		offline.editRelationship(null);
		// With no titles loaded, the choose button opens nothing and the field keeps dad's
		// existing title.
		assertEquals("爸爸", text(offline, R.id.relationship_button));
	}

	@Test
	public void C2_inviteCodeSharedAndAccepted() throws Exception {
		parent(DAD, "王大伟");
		parent(GRANDMA, "李秀英");
		// A named child makes login pass through the create-child screen for dad, who has none
		// yet.
		MainActivity main = login(DAD, "王小宝");
		openFamily(main).inviteFamilyMember(null);
		CreateFamilyActivity invite = follow(CreateFamilyActivity.class);
		TextView shown = invite.findViewById(R.id.my_invite_code);
		String prefix = invite.getString(R.string.my_invite_code);
		// The field shows the prefix string followed by the code, so a text longer than the prefix
		// means the code has arrived.
		waitFor("the code", () -> shown.length() > prefix.length());
		String first = shown.getText().toString();
		invite.findViewById(R.id.refresh).performClick();
		// Refresh must bring a different code. Every later check uses this second code.
		waitFor("a new code", () -> !shown.getText().toString().equals(first));
		// Strips the prefix to leave the bare code.
		String code = shown.getText().toString().substring(prefix.length());
		invite.findViewById(R.id.invite_wechat).performClick();
		// The newest share must carry the code.
		assertTrue(ShareSDK.shared.get(ShareSDK.shared.size() - 1).contains(code));
		invite.findViewById(R.id.invite_msg).performClick();
		// The SMS button starts a SENDTO intent whose sms_body carries the code.
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains(code));
		invite.doSendInvite(UNCLE, "1"); // no view reaches it: complete_text is hidden while inviting
		waitFor("the invitation sent", invite::isFinishing);
		// StubServer keeps the last SMS code it sent to each mobile, and it must equal the invite
		// code.
		assertEquals(code, StubServer.lastSmsCode(UNCLE));

		// grandma, a parent with a child of her own, joins by the code from her children list
		MainActivity hers = login(GRANDMA, "李小妹");
		ChildListActivity children = tab(hers, 3);
		children.findViewById(R.id.secondary_child).performClick();
		CreateFamilyActivity accept = follow(CreateFamilyActivity.class);
		// Once the title list has loaded, the relationship field is filled.
		waitFor("the titles", () -> text(accept, R.id.invite_relationship_edit).length() > 0);
		// A wrong code is tried first and must be refused with a toast before the right code is
		// tried.
		type(accept, R.id.invite_code_edit, "WRONG1");
		type(accept, R.id.invite_nickname_edit, "奶奶");
		accept.findViewById(R.id.invite_relationship_edit).performClick();
		// Item 3 is picked from the title dialog.
		pick(3);
		accept.findViewById(R.id.complete_text).performClick();
		waitFor("the wrong code refused", () -> "邀请码无效".equals(lastToast()));
		// Only the code is retyped; the nickname and title from the failed attempt stay in the
		// form.
		type(accept, R.id.invite_code_edit, code);
		accept.findViewById(R.id.complete_text).performClick();
		waitFor("joined", accept::isFinishing);
		comeBack(children);
		// After joining, dad's child appears in grandma's child list next to her own.
		waitFor("the new child listed", () -> screen(children).contains("王小宝"));

		// the older family screen, started by an intent
		MyFamilyActivity family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
		// The family shows both parents and both children once grandma has joined.
		waitFor("the family", () -> screen(family).containsAll(List.of("王大伟", "李秀英", "王小宝", "李小妹")));
		family.findViewById(R.id.create).performClick();
		// The create button starts its next screen with mode 2.
		assertEquals(2, shadowOf(family).getNextStartedActivity().getIntExtra("mode", 0));
	}
}
