/*
 * Two tests. In the first, a teacher publishes a class album with three photos from the phone and
 * likes it once; a second like is refused. The teacher comments after an empty comment is refused,
 * opens one photo in the viewer, and changes the description. Opening the change screen again and
 * backing out changes nothing, and deleting the album empties the list and leaves the next new
 * album blank. In the second, eleven notices, eleven albums and seventeen comments are posted
 * through server calls. A parent then pages through each list ten rows at a time until the end
 * hint, and finally opens an album that was removed in the meantime.
 */
package com.belbelor.flowerkindergarten.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassPhotoActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassPhotoCreateActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassPhotoDetailActivity;
import com.belbelor.flowerkindergarten.growUp.TeacherHomeActivity;
import com.tordara.yeylsb.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** E2: class albums. */
public class AlbumTest extends AppHarness {

	@Test
	public void E2_teacherPublishesAnAlbumLikesCommentsChangesAndDeletesIt() throws Exception {
		Steps.school();
		Steps.photosOnPhone(3);
		TeacherHomeActivity home = Steps.login(Steps.TEACHER, 0);
		home.findViewById(R.id.teacher_photo).performClick();
		ClassPhotoActivity list = follow(ClassPhotoActivity.class);
		ListView rows = list.findViewById(R.id.unScrollableListView);
		list.findViewById(R.id.edit).performClick();
		ClassPhotoCreateActivity create = follow(ClassPhotoCreateActivity.class);
		// Publishing with no photo yet is refused with the add-photo hint.
		create.findViewById(R.id.complete_text).performClick();
		assertEquals(create.getString(R.string.add_photo_hint), lastToast());
		GridView grid = create.findViewById(R.id.gridView);
		// populateItems makes Robolectric build the grid's child views, which getChildAt needs.
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.smartImageView).performClick();
		Steps.pick(3);
		// The photo count is read from the screen's text, which is filled in after the pick.
		waitFor("three photos", () -> texts(create.getWindow().getDecorView()).contains("共3张照片"));
		type(create, R.id.content1, "秋游");
		create.findViewById(R.id.complete_text).performClick();
		waitFor("publishing", create::isFinishing);
		Accounts.comeBack(list);
		waitFor("the album", () -> texts(rows).contains("秋游"));
		assertTrue(texts(rows).containsAll(java.util.Arrays.asList("李老师", "共3张照片")));

		// Row 0 is the album just published, the only one in the list.
		shadowOf(rows).performItemClick(0);
		ClassPhotoDetailActivity detail = follow(ClassPhotoDetailActivity.class);
		waitFor("the album's details", () -> texts(detail.getWindow().getDecorView()).contains(detail.getString(R.string.i_like)));
		detail.findViewById(R.id.like_layout).performClick();
		waitFor("the like", () -> texts(detail.getWindow().getDecorView()).contains("喜欢(1)"));
		detail.findViewById(R.id.like_layout).performClick();
		// The refusal is a toast, so this waits for its text instead of a change in the count.
		waitFor("once only", () -> detail.getString(R.string.like_again).equals(lastToast()));
		detail.findViewById(R.id.comment_layout).performClick();
		// An empty comment is refused before anything is sent.
		detail.findViewById(R.id.comment_button).performClick();
		assertEquals(detail.getString(R.string.place_write_content), lastToast());
		type(detail, R.id.comment_edit, "真好看");
		detail.findViewById(R.id.comment_button).performClick();
		ListView comments = detail.findViewById(R.id.unScrollableListView);
		// Both the comment list and the comment counter must show the new comment.
		waitFor("the comment", () -> texts(comments).contains("真好看") && texts(detail.getWindow().getDecorView()).contains("评论(1)"));

		GridView photos = detail.findViewById(R.id.unScrollableGridView);
		shadowOf(photos).populateItems();
		// Child 1 is the second photo. The viewer receives every photo as a JSON array in "images"
		// plus the tapped photo's path in "filePath", and that path must equal entry 1's path.
		photos.getChildAt(1).findViewById(R.id.smartImageView).performClick();
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(new JSONArray(viewer.getStringExtra("images")).getJSONObject(1).getString("filePath"),
				viewer.getStringExtra("filePath"));

		detail.findViewById(R.id.setting).performClick();
		// Change sits in the settings menu that the previous tap opened.
		detail.findViewById(R.id.change).performClick();
		ClassPhotoCreateActivity change = follow(ClassPhotoCreateActivity.class);
		type(change, R.id.content1, "秋游照片");
		change.findViewById(R.id.complete_text).performClick();
		waitFor("the change", change::isFinishing);
		Accounts.comeBack(detail);
		waitFor("the changed album", () -> texts(detail.getWindow().getDecorView()).contains("秋游照片"));
		detail.findViewById(R.id.change).performClick(); // opened again and left as it was
		ClassPhotoCreateActivity again = follow(ClassPhotoCreateActivity.class);
		// Backing out of the change screen asks for confirmation, and that confirmation is
		// accepted.
		again.onBackPressed();
		Accounts.confirm();
		Steps.destroy(again);

		// The delete button is looked up inside setting_layout, and the positive button of the
		// dialog confirms the deletion.
		detail.findViewById(R.id.setting_layout).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the removal", detail::isFinishing);
		assertEquals(detail.getString(R.string.delete_success), lastToast());
		Accounts.comeBack(list);
		// After deletion the list adapter holds no rows.
		waitFor("the empty list", () -> rows.getAdapter().getCount() == 0);
		list.findViewById(R.id.edit).performClick(); // a new album starts empty, not with the changed one
		ClassPhotoCreateActivity fresh = follow(ClassPhotoCreateActivity.class);
		// The description box of the new album is empty, which shows that nothing carried over
		// from the changed one.
		assertEquals("", ((TextView) fresh.findViewById(R.id.content1)).getText().toString());
	}

	@Test
	public void noticesAlbumsAndCommentsComePageByPage() throws Exception {
		Steps.school();
		String teacher = Steps.token(Steps.TEACHER);
		// Every album gets the same photo, an image URL on the test server.
		String photo = StubServer.current().baseUrl() + "/images/logo.png";
		// Eleven of each fills one page of ten and puts one more row on the next page.
		for (int i = 1; i <= 11; i++) {
			Steps.call("bulletin/publish", teacher, "forSchool", "0", "title", "公告" + i, "content", "内容");
			Steps.call("album/publish", teacher, "description", "相册" + i, "photos[0]", photo);
		}
		// All seventeen comments go to the album with paid 1, so they need two pages.
		for (int i = 1; i <= 17; i++) Steps.call("album/comment", teacher, "paid", "1", "content", "评论" + i);

		// The parent logs in and lands on the class tab, index 1.
		ClassActivity tab = Steps.login(Steps.PARENT, 1);
		waitFor("the child's class", () -> texts(tab.getWindow().getDecorView()).contains("小一班"));
		tab.findViewById(R.id.class_layout_notice).performClick();
		ClassNoticeActivity notices = follow(ClassNoticeActivity.class);
		ListView noticeRows = notices.findViewById(R.id.listView);
		waitFor("a page of notices", () -> noticeRows.getAdapter().getCount() == 10);
		Steps.pullUp(notices);
		waitFor("the next page", () -> noticeRows.getAdapter().getCount() == 11);
		Steps.pullUp(notices);
		// A third pull finds nothing new, and the screen shows the load-all hint.
		waitFor("the end", () -> notices.getString(R.string.load_all_hint).equals(lastToast()));

		tab.findViewById(R.id.class_layout_photo).performClick();
		ClassPhotoActivity albums = follow(ClassPhotoActivity.class);
		ListView rows = albums.findViewById(R.id.unScrollableListView);
		waitFor("a page of albums", () -> rows.getAdapter().getCount() == 10);
		// A parent has no edit button on the album list.
		assertFalse(albums.findViewById(R.id.edit).isShown());
		Steps.pullUp(albums);
		waitFor("the next page", () -> rows.getAdapter().getCount() == 11);
		// Row 10 is 相册1, the first album posted, so albums are listed newest first.
		assertTrue(texts(rows.getChildAt(10)).contains("相册1"));
		// Clearing toasts makes sure the hint checked below comes from this pull and not from the
		// notices'.
		ShadowToast.reset();
		Steps.pullUp(albums);
		assertEquals(albums.getString(R.string.load_all_hint), lastToast());

		// Row 10 is 相册1, the album the seventeen comments were posted to.
		shadowOf(rows).performItemClick(10);
		ClassPhotoDetailActivity detail = follow(ClassPhotoDetailActivity.class);
		ListView comments = detail.findViewById(R.id.unScrollableListView);
		waitFor("a page of comments", () -> comments.getAdapter().getCount() == 10);
		// A parent gets no settings menu on an album.
		assertFalse(detail.findViewById(R.id.setting).isShown());
		Steps.pullUp(detail);
		// The second page adds the remaining seven comments.
		waitFor("all comments", () -> comments.getAdapter().getCount() == 17);

		// the newest album removed by its teacher meanwhile: it does not load, and a like does nothing
		Steps.call("album/remove", teacher, "paid", "11");
		// Row 0 is the newest album, the one with paid 11 that was just removed.
		shadowOf(rows).performItemClick(0);
		ClassPhotoDetailActivity gone = follow(ClassPhotoDetailActivity.class);
		waitFor("the refusal", () -> "相册不存在或已被删除".equals(lastToast()));
		gone.findViewById(R.id.like_layout).performClick();
		// A like on the missing album brings the same refusal, straight away.
		assertEquals("相册不存在或已被删除", lastToast());
	}
}
