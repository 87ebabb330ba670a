package com.belbelor.flowerkindergarten.grow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.growUp.CreateGrowActivity;
import com.belbelor.flowerkindergarten.growUp.GrowDetailActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** B2: an admin guardian publishes records from the albums and the camera, imports photos, modifies a record. */
public class GrowPublishTest extends AppHarness {

	@Test
	public void B2() throws Exception {
		GrowUpActivity home = GrowSteps.newParentHome("13800000011", "小米");
		GrowSteps.album("Camera", "2024:05:03 09:00:00", "2024:05:01 08:30:00", null);
		home.findViewById(R.id.edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pick(2);
		CreateGrowActivity create = follow(CreateGrowActivity.class);
		assertEquals("2024-05-01", ((TextView) create.findViewById(R.id.date)).getText().toString());
		create.findViewById(R.id.photo_include_03).findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		GrowSteps.camera(create);
		TextView count = create.findViewById(R.id.photo_count);
		waitFor("the third photo", () -> count.getText().toString().equals("共3张照片"));
		type(create, R.id.content, "第一次去公园");
		type(create, R.id.height, "98");
		create.findViewById(R.id.complete_text).performClick();
		waitFor("the record", create::isFinishing);
		GrowSteps.comeBack(home);
		ListView list = home.findViewById(R.id.unScrollableListView);
		waitFor("the timeline", () -> list.getAdapter().getCount() == 1);
		settle();
		assertEquals("[1, 2024 05, 4岁4个月, 第一次去公园, 身高98cm ]", texts(list).subList(0, 5).toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.photo_03).isShown());

		// the user has scrolled to the end, then imports the whole album: a record per day
		PullToRefreshScrollView ptr = home.findViewById(R.id.pullToRefreshScrollView);
		GrowSteps.pull(ptr, false);
		waitFor("the end", () -> "已经全部加载完了".equals(lastToast()));
		home.findViewById(R.id.edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		pick(3);
		waitFor("the import", () -> "成功上传3条成长录".equals(lastToast()));
		waitFor("the imported records", () -> list.getAdapter().getCount() == 4);

		// a photo from the camera, straight from the timeline: dated today
		home.findViewById(R.id.edit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		GrowSteps.camera(home.getParent());
		create = follow(CreateGrowActivity.class);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) create.findViewById(R.id.date)).getText().toString());
		create.findViewById(R.id.complete_text).performClick();
		waitFor("the record", create::isFinishing);
		GrowSteps.comeBack(home);
		waitFor("five records", () -> list.getAdapter().getCount() == 5);

		// modify the first record from its detail: one photo less, a longer text
		settle();
		list.performItemClick(list.getChildAt(4), 4, 4);
		GrowDetailActivity detail = follow(GrowDetailActivity.class);
		waitFor("the detail", () -> detail.findViewById(R.id.photo_03).isShown());
		detail.findViewById(R.id.setting).performClick();
		detail.findViewById(R.id.modify).performClick();
		CreateGrowActivity modify = follow(CreateGrowActivity.class);
		modify.findViewById(R.id.photo_include_01).findViewById(R.id.delete).performClick();
		type(modify, R.id.content, "第一次去公园，很开心");
		modify.findViewById(R.id.complete_text).performClick();
		waitFor("the change", modify::isFinishing);
		GrowSteps.comeBack(detail);
		TextView text = detail.findViewById(R.id.text);
		waitFor("the changed detail", () -> text.getText().toString().equals("第一次去公园，很开心"));
		assertTrue(detail.findViewById(R.id.photo_02).isShown());
		assertFalse(detail.findViewById(R.id.photo_03).isShown());
	}

	/** The album screen, its only album, the first n photos, done. */
	private static void pick(int n) {
		ChooseAlbumActivity albums = follow(ChooseAlbumActivity.class);
		ListView albumList = albums.findViewById(R.id.album_list);
		waitFor("the albums", () -> albumList.getAdapter().getCount() == 1);
		albumList.performItemClick(null, 0, 0);
		ChooseImageActivity pick = follow(ChooseImageActivity.class);
		GridView grid = pick.findViewById(R.id.child_grid);
		for (int i = 0; i < n; i++) grid.performItemClick(null, i, 0);
		pick.findViewById(R.id.choose_complete).performClick();
		shadowOf(albums).receiveResult(pick.getIntent(), Activity.RESULT_OK, null);
		assertTrue(albums.isFinishing());
	}
}
