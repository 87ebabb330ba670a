/*
 * Tests of the parent's growth tab. Each test makes a fresh parent through GrowSteps, seeds
 * records with server calls or through the album and camera, and checks the timeline, the detail,
 * the avatar, the photo viewer and the slideshow. The helpers at the end act as the user's finger
 * and the phone. menu taps a view and then an item of its dialog. pull sends a drag through touch
 * events. camera answers the picture request by writing a JPEG to the file it names. album fills
 * the static Media rows and registers Media under MediaStore's authority. pick walks the two album
 * screens.
 */
package com.belbelor.flowerkindergarten.grow;

import static com.belbelor.flowerkindergarten.account.Accounts.*;
import static com.belbelor.flowerkindergarten.grow.GrowSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.CycleImageActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.CreateGrowActivity;
import com.belbelor.flowerkindergarten.growUp.GrowDetailActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.sharesdk.framework.ShareSDK;
import stub.server.StubServer;

import stub.server.Note;
import stub.server.StubServer;

/** The parent's growth tab: timeline, records, detail, avatar, photo viewer and slideshow. */
public class GrowTest extends AppHarness {

	@Test
	public void B1() throws Exception {
		GrowUpActivity home = newParentHome("13800000001", "小米");
		String token = MyApplication.token, url = upload(token);
		// Eleven notes are dated 2024-06-01 to 2024-06-11 (%02d pads the day), and only the
		// eleventh carries a height of 98. With pages of ten, the first pull shows 10, the next
		// 11, and the third reaches the end toast.
		for (int i = 1; i <= 11; i++) {
			call("note/publish", "token", token, "photos[0]", url, "description", "第" + i + "条",
					"shot", String.format("2024-06-%02d 10:00:00", i), "height", i == 11 ? "98" : "");
		}
		ListView list = home.findViewById(R.id.unScrollableListView);
		// Pulling down reloads, because the notes were published after the home had already
		// loaded.
		pull(home, true);
		waitFor("page 1", () -> list.getAdapter().getCount() == 10);
		pull(home, false);
		waitFor("page 2", () -> list.getAdapter().getCount() == 11);
		pull(home, false);
		waitFor("the end", () -> "已经全部加载完了".equals(lastToast()));
		// settle lets the list lay out its rows before getChildAt reads them.
		settle();
		View first = list.getChildAt(0);
		// The newest note comes first: day 11, June 2024. The age is worked from the 2020-01-01
		// birth to 2024-06-11, which is 4 years 5 months, followed by the text and the height.
		assertEquals("[11, 2024 06, 4岁5个月, 第11条, 身高98cm ]", texts(first).subList(0, 5).toString());
		first.findViewById(R.id.like_layout).performClick();
		waitFor("the like", () -> text(first, R.id.like).equals("喜欢(1)"));
		first.findViewById(R.id.like_layout).performClick();
		// A second like is refused with a toast and is not counted.
		assertEquals("您已经喜欢过了", lastToast());
		first.findViewById(R.id.share_layout).performClick();
		// The share text carries the child's name and the record's text.
		assertTrue(ShareSDK.shared.get(ShareSDK.shared.size() - 1).contains("小米的成长记录|第11条"));

		// another family's child, once bound with their invite code, opened as the child list opens it
		String other = signUp("13800000002", "123456", "豆妈", 1);
		int stid = child(other, "小豆", "2021-03-01", "妈妈");
		call("note/publish", "token", other, "photos[0]", url, "description", "小豆的第一天");
		call("relation/bind", "token", token, "code", ((JSONObject) call("student/code", "token", other)).getString("code"));
		// Opened the way the child list opens another family's child: isMyChild false and that
		// child's stid.
		GrowUpActivity theirs = Robolectric.buildActivity(GrowUpActivity.class, new Intent(home, GrowUpActivity.class)
				.putExtra("isMyChild", false).putExtra("stid", stid)).setup().get();
		ListView theirList = theirs.findViewById(R.id.unScrollableListView);
		waitFor("their timeline", () -> theirList.getAdapter().getCount() == 1);
		settle();
		assertTrue(text(theirs, R.id.age).startsWith("我叫小豆，今年"));
		assertTrue(texts(theirList).contains("小豆的第一天"));
		// Edit and share stay hidden for another family's child, and a back button is shown.
		assertFalse(theirs.findViewById(R.id.edit).isShown() || theirList.findViewById(R.id.share_layout).isShown());
		assertTrue(theirs.findViewById(R.id.back).isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void B2() throws Exception {
		GrowUpActivity home = newParentHome("13800000011", "小米");
		// Three album photos: two with EXIF dates and a third with none. Picking two gives the
		// earlier date, 2024-05-01.
		album("2024:05:03 09:00:00", "2024:05:01 08:30:00", null);
		// Item 0 of the edit menu opens the album.
		menu(home.findViewById(R.id.edit), 0);
		pick(2);
		CreateGrowActivity create = follow(CreateGrowActivity.class);
		assertEquals("2024-05-01", text(create, R.id.date));
		// the camera cancelled after it had written its file: no photo is added
		menu(create.findViewById(R.id.photo_include_03).findViewById(R.id.photo), 1);
		camera(create, Activity.RESULT_CANCELED);
		// mpDialog is the upload spinner, read by reflection. Waiting for it to hide shows that
		// nothing was left uploading.
		ProgressDialog busy = ReflectionHelpers.getField(create, "mpDialog");
		waitFor("no upload", () -> !busy.isShowing());
		assertEquals("共2张照片", text(create, R.id.photo_count));
		menu(create.findViewById(R.id.photo_include_03).findViewById(R.id.photo), 1);
		camera(create, Activity.RESULT_OK);
		waitFor("the third photo", () -> text(create, R.id.photo_count).equals("共3张照片"));
		type(create, R.id.content, "第一次去公园");
		type(create, R.id.height, "98");
		create.findViewById(R.id.complete_text).performClick();
		waitFor("the record", create::isFinishing);
		comeBack(home);
		ListView list = home.findViewById(R.id.unScrollableListView);
		waitFor("the timeline", () -> list.getAdapter().getCount() == 1);
		settle();
		// The age is worked from the 2020-01-01 birth to 2024-05-01, which is 4 years 4 months.
		assertEquals("[1, 2024 05, 4岁4个月, 第一次去公园, 身高98cm ]", texts(list).subList(0, 5).toString());
		assertTrue(list.findViewById(R.id.photo_03).isShown());

		// scrolled to the end, the user imports the whole album: a record per day
		pull(home, false);
		waitFor("the end", () -> "已经全部加载完了".equals(lastToast()));
		// Item 2 of the edit menu imports the album; all three photos are picked. There is one
		// record per day: 05-01, 05-03 and today for the undated photo. That is three new records,
		// for four in all.
		menu(home.findViewById(R.id.edit), 2);
		pick(3);
		waitFor("the import", () -> "成功上传3条成长录".equals(lastToast()));
		waitFor("the imported records", () -> list.getAdapter().getCount() == 4);

		// a photo from the camera, straight from the timeline: dated today
		menu(home.findViewById(R.id.edit), 1);
		camera(home.getParent(), Activity.RESULT_OK);
		CreateGrowActivity today = follow(CreateGrowActivity.class);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(today, R.id.date));
		today.findViewById(R.id.complete_text).performClick();
		waitFor("the record", today::isFinishing);
		comeBack(home);
		waitFor("five records", () -> list.getAdapter().getCount() == 5);

		// the first record, modified from its detail: a photo less, a longer text
		settle();
		// Position 4, the last of five rows, is taken as the park record. The photo_03 wait and
		// the changed text check it.
		list.performItemClick(list.getChildAt(4), 4, 4);
		GrowDetailActivity detail = follow(GrowDetailActivity.class);
		waitFor("the detail", () -> detail.findViewById(R.id.photo_03).isShown());
		detail.findViewById(R.id.setting).performClick();
		detail.findViewById(R.id.modify).performClick();
		CreateGrowActivity modify = follow(CreateGrowActivity.class);
		// Deleting the first photo leaves two, so photo_03 hides on the detail.
		modify.findViewById(R.id.photo_include_01).findViewById(R.id.delete).performClick();
		type(modify, R.id.content, "第一次去公园，很开心");
		modify.findViewById(R.id.complete_text).performClick();
		waitFor("the change", modify::isFinishing);
		comeBack(detail);
		waitFor("the changed detail", () -> text(detail, R.id.text).equals("第一次去公园，很开心"));
		assertTrue(detail.findViewById(R.id.photo_02).isShown());
		assertFalse(detail.findViewById(R.id.photo_03).isShown());

		// the network drops while a photo from the camera uploads: the screen may sleep again
		StubServer.current().stop();
		menu(home.findViewById(R.id.edit), 1);
		camera(home.getParent(), Activity.RESULT_OK);
		ProgressDialog uploading = ReflectionHelpers.getField(home, "mpDialog");
		waitFor("the failed upload", () -> !uploading.isShowing());
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(home, "mWakeLock")).isHeld());
	}

	/** Photos with no date the app can read are dated when they are added, not with another photo's date or the app's start. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void B2_aPhotoWithoutADateIsDatedNow() throws Exception {
		GrowUpActivity home = newParentHome("13800000051", "小米");
		// the second camera left the date blank, as EXIF writes an unknown date: a record of its own, today
		album("2024:05:03 09:00:00", "    :  :     :  :  ");
		menu(home.findViewById(R.id.edit), 2);
		pick(2);
		waitFor("the import", () -> String.valueOf(lastToast()).startsWith("成功上传"));
		assertEquals("成功上传2条成长录", lastToast());

		// a second later, a photo from the camera: its record has the time it was taken
		Thread.sleep(1000);
		String taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		menu(home.findViewById(R.id.edit), 1);
		camera(home.getParent(), Activity.RESULT_OK);
		CreateGrowActivity create = follow(CreateGrowActivity.class);
		create.findViewById(R.id.complete_text).performClick();
		waitFor("the record", create::isFinishing);
		Map<Integer, Note> notes = StubServer.current().store().notes;
		// The newest note is taken as the one with the highest key in the store.
		String shot = notes.get(Collections.max(notes.keySet())).shot;
		assertTrue(shot + " before " + taken, shot.compareTo(taken) >= 0);
	}

	@Test
	public void B3() throws Exception {
		GrowUpActivity home = newParentHome("13800000021", "小米");
		String url = upload(MyApplication.token);
		// One record carrying the same upload twice, so the detail shows photo_02.
		call("note/publish", "token", MyApplication.token, "photos[0]", url, "photos[1]", url, "description", "学会了骑车");
		pull(home, true);
		ListView list = home.findViewById(R.id.unScrollableListView);
		waitFor("the record", () -> list.getAdapter().getCount() == 1);
		settle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		GrowDetailActivity detail = follow(GrowDetailActivity.class);
		waitFor("the detail", () -> detail.findViewById(R.id.photo_02).isShown());
		// The author line is the name newParentHome made from the mobile number.
		assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("家长0021", "学会了骑车", "喜欢", "评论")));
		detail.findViewById(R.id.like_layout).performClick();
		waitFor("the like", () -> text(detail, R.id.like).equals("喜欢(1)"));
		settle();
		detail.findViewById(R.id.like_layout).performClick();
		assertEquals("您已经喜欢过了", lastToast());

		detail.findViewById(R.id.comment_layout).performClick();
		type(detail, R.id.comment_edit, "好棒");
		detail.findViewById(R.id.emoji_button).performClick();
		settle();
		ViewGroup emoji = detail.findViewById(R.id.emojiViewPager);
		assertTrue(emoji.isShown());
		((GridView) emoji.getChildAt(0).findViewById(R.id.emojiGrid)).performItemClick(null, 0, 0);
		detail.findViewById(R.id.comment_button).performClick();
		ListView comments = detail.findViewById(R.id.unScrollableListView);
		waitFor("the comment", () -> comments.getAdapter().getCount() == 1 && text(detail, R.id.comment).equals("评论(1)"));
		settle();
		assertEquals("家长0021", text(comments, R.id.name));
		CharSequence content = ((TextView) comments.findViewById(R.id.content)).getText();
		assertTrue(content.toString().endsWith("好棒"));
		// The comment holds the typed words and exactly one ImageSpan, for the picked emoji.
		assertEquals(1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);

		detail.findViewById(R.id.setting).performClick();
		detail.findViewById(R.id.delete).performClick();
		confirm();
		waitFor("the deletion", detail::isFinishing);
		assertEquals("删除成功", lastToast());
		comeBack(home);
		// Once the record is deleted the timeline is empty.
		waitFor("an empty timeline", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void B4() throws Exception {
		GrowUpActivity home = newParentHome("13800000031", "小米");
		Activity group = home.getParent();
		// One album photo with no date, which the media store answers with row 1.
		album((String) null);
		// Item 0 of the avatar menu asks for a picture. The picked content uri leads to a crop
		// request, and the crop returns a 120×120 bitmap.
		menu(home.findViewById(R.id.icon), 0);
		Intent request = shadowOf(group).getNextStartedActivityForResult().intent;
		shadowOf(group).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		request = shadowOf(group).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", request.getAction());
		shadowOf(group).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		// The new avatar's url from the server replaces the child's avatar in
		// MyApplication.currentChild.
		waitFor("the new avatar", () -> MyApplication.currentChild.optString("avatar").contains("/files/"));

		String token = MyApplication.token;
		String[] urls = {upload(token), upload(token), upload(token)};
		// Two records: 06-02 with two photos and 06-01 with one, newest first in the list.
		call("note/publish", "token", token, "photos[0]", urls[0], "photos[1]", urls[1], "shot", "2024-06-02 10:00:00");
		call("note/publish", "token", token, "photos[0]", urls[2], "shot", "2024-06-01 10:00:00");
		ListView list = home.findViewById(R.id.unScrollableListView);
		// the avatar's reply also reloads the timeline; a pull made while that load runs is ignored
		waitFor("the records", () -> {
			// Pulls again on each poll only while no load is running and the count is still wrong.
			if (!(Boolean) ReflectionHelpers.getField(home, "isLoading") && list.getAdapter().getCount() != 2) pull(home, true);
			return list.getAdapter().getCount() == 2;
		});
		settle();

		// the viewer: every photo, opened on the one tapped; a swipe; the photo shown saved
		list.getChildAt(0).findViewById(R.id.photo_02).performClick();
		ImagePagerActivity viewer = follow(ImagePagerActivity.class);
		// The viewer spans every photo of the timeline and opens on the tapped one: the second of
		// three.
		assertEquals("2/3", text(viewer, R.id.title));
		ViewPager pager = viewer.findViewById(R.id.picturePager);
		pager.setCurrentItem(2);
		assertEquals("3/3", text(viewer, R.id.title));
		settle();
		ImageView photo = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager's children are not in page order, so the private position field of each
			// child's tag finds page 2.
			if (ReflectionHelpers.getField(pager.getChildAt(i).getTag(), "position").equals(2)) photo = pager.getChildAt(i).findViewById(R.id.imageItem);
		}
		ImageView shown = photo;
		waitFor("the photo", () -> shown.getDrawable() != null);
		// A press held for one second of looper time and then released is a long press, which
		// opens the save dialog; item 0 saves the photo.
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("图片已保存到相册目录", lastToast());
		// The shown bitmap must still be usable after saving.
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());

		// the slideshow from the second record on, with its music (the phone plays the raw file)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + home.getPackageName() + "/" + R.raw.background),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.getChildAt(1).findViewById(R.id.play).performClick();
		CycleImageActivity show = follow(CycleImageActivity.class);
		JSONArray images = new JSONArray(show.getIntent().getStringExtra("images"));
		// The slideshow starts at the second record, whose photo is urls[2], and then continues
		// with the first record's two photos.
		assertEquals(urls[2] + urls[0] + urls[1], images.getJSONObject(0).getString("filePath")
				+ images.getJSONObject(1).getString("filePath") + images.getJSONObject(2).getString("filePath"));
		MediaPlayer player = ReflectionHelpers.getField(show, "player");
		assertTrue(player.isPlaying() && player.isLooping());
		// The private index advances to 1 once the next photo shows.
		waitFor("the next photo", () -> (int) ReflectionHelpers.getField(show, "index") == 1);
	}

	/** A relative bound with the invite code follows and likes the records; only the admin guardian edits. */
	@Test
	public void aRelativeReadsAndLikesButDoesNotEdit() throws Exception {
		String admin = signUp("13800000041", "123456", "米妈", 1);
		// The record belongs to the mother's child; the father is only bound by the code.
		call("student/create", "token", admin, "name", "小米", "birthday", "2020-01-01", "gender", 2, "title", "妈妈");
		call("note/publish", "token", admin, "photos[0]", upload(admin), "description", "第一次画画");
		String code = ((JSONObject) call("student/code", "token", admin)).getString("code");
		call("relation/bind", "token", signUp("13800000042", "123456", "米爸", 1), "code", code, "title", "爸爸");

		GrowUpActivity home = home("13800000042", null);
		ListView list = home.findViewById(R.id.unScrollableListView);
		// The home has already waited for its load, so the record is there without a pull.
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(home.findViewById(R.id.edit).isShown());
		Dialog shown = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.icon).performClick();
		// A tap on the avatar opens no new dialog for a relative: the latest dialog is still the
		// same one.
		assertSame(shown, ShadowDialog.getLatestDialog());
		settle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		GrowDetailActivity detail = follow(GrowDetailActivity.class);
		waitFor("the detail", () -> text(detail, R.id.like).equals("喜欢"));
		// The detail's settings are hidden for a relative, while liking still works.
		assertFalse(detail.findViewById(R.id.setting).isShown());
		detail.findViewById(R.id.like_layout).performClick();
		waitFor("the like", () -> text(detail, R.id.like).equals("喜欢(1)"));

		// offline, the record does not load again; a tap on like waits for it
		StubServer.current().stop();
		detail.finish();
		list.performItemClick(list.getChildAt(0), 0, 0);
		GrowDetailActivity offline = follow(GrowDetailActivity.class);
		ProgressDialog loading = ReflectionHelpers.getField(offline, "mpDialog");
		waitFor("the failed load", () -> !loading.isShowing());
		offline.findViewById(R.id.like_layout).performClick();
		// With no record loaded, the like tap changes nothing.
		assertEquals("喜欢", text(offline, R.id.like));
	}

	// ---- the user's finger, the phone's camera and albums ----

	static String text(Object screen, int id) {
		// Accepts either an activity or a view to search for the id.
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Taps the view, then the item of the menu it opens. */
	static void menu(View v, int item) {
		v.performClick();
		// Clicks the item in the latest alert dialog, which must be the one the tap opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Pulls the timeline down (reload) or, scrolled to its end, up (next page). */
	static void pull(GrowUpActivity home, boolean down) {
		PullToRefreshScrollView view = home.findViewById(R.id.pullToRefreshScrollView);
		// Scrolls far past any content so the view sits at its end before an upward pull.
		if (!down) view.getRefreshableView().scrollTo(0, Integer.MAX_VALUE >> 2);
		// y positions for down, two moves and up. A pull down runs from 100 to 1500 and a pull up
		// from 1500 to 100. The first two events go through onInterceptTouchEvent so the view
		// takes the gesture; the rest go to onTouchEvent.
		int[] ys = down ? new int[] {100, 140, 150, 1500} : new int[] {1500, 1460, 1450, 100};
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 50, ys[1], 0));
		for (int i = 2; i < 4; i++) view.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 50, ys[3], 0));
	}

	/** The camera answers the screen's picture request with a photo in the file it named, and the result code. */
	static void camera(Activity screen, int result) throws Exception {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// The JPEG is written to the EXTRA_OUTPUT path before the result is sent, even on
		// RESULT_CANCELED. That is how B2 checks that a cancelled camera adds no photo.
		Files.write(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg());
		shadowOf(screen).receiveResult(request, result, null);
	}

	/** Photos in the phone's album "Camera" (EXIF DateTime "yyyy:MM:dd HH:mm:ss" or null), in its media store. */
	static void album(String... exifDates) throws Exception {
		// Rows are static, so they are cleared first. Photo i is written as DCIM/Camera/i.jpg, and
		// an EXIF date is set only when the entry is not null.
		Media.rows.clear();
		for (int i = 0; i < exifDates.length; i++) {
			File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + i + ".jpg");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), jpeg());
			if (exifDates[i] != null) {
				ExifInterface exif = new ExifInterface(f.getPath());
				exif.setAttribute(ExifInterface.TAG_DATETIME, exifDates[i]);
				exif.saveAttributes();
			}
			Media.rows.add(new Object[] {f.getPath(), "Camera"});
		}
		// Registering Media under MediaStore.AUTHORITY makes the app's media queries reach the
		// rows above.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** The album screen: its only album, the first n photos, done. */
	static void pick(int n) {
		ChooseAlbumActivity albums = follow(ChooseAlbumActivity.class);
		ListView albumList = albums.findViewById(R.id.album_list);
		// The album screen must list exactly one album, "Camera", before it is tapped.
		waitFor("the albums", () -> albumList.getAdapter().getCount() == 1);
		albumList.performItemClick(null, 0, 0);
		ChooseImageActivity pick = follow(ChooseImageActivity.class);
		// Taps the first n grid cells.
		for (int i = 0; i < n; i++) ((GridView) pick.findViewById(R.id.child_grid)).performItemClick(null, i, 0);
		pick.findViewById(R.id.choose_complete).performClick();
		// The picker's result is handed back to the album screen by hand, after which that screen
		// must be finishing.
		shadowOf(albums).receiveResult(pick.getIntent(), Activity.RESULT_OK, null);
		assertTrue(albums.isFinishing());
	}

	/** The phone's media store, as far as the album screen and the picked-photo path read it. */
	public static class Media extends ContentProvider {
		/**
		 * Shared by album and query. Every query returns all rows, whatever the selection or order
		 * asked for.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Two columns in the order the row arrays hold them: file path, then album name.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
			for (Object[] row : rows) c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
