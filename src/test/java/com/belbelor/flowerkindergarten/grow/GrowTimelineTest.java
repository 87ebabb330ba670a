package com.belbelor.flowerkindergarten.grow;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.sharesdk.framework.ShareSDK;

/** B1: the child's growth timeline, and another child's, read-only. */
public class GrowTimelineTest extends AppHarness {

	@Test
	public void B1() throws Exception {
		GrowUpActivity home = GrowSteps.newParentHome("13800000001", "小米");
		String token = MyApplication.token;
		String url = GrowSteps.upload(token, new byte[] {1, 2, 3});
		for (int i = 1; i <= 11; i++) {
			GrowSteps.call("note/publish", "token", token, "photos[0]", url, "description", "第" + i + "条",
					"shot", String.format("2024-06-%02d 10:00:00", i), "height", i == 11 ? "98" : "");
		}
		ListView list = home.findViewById(R.id.unScrollableListView);
		PullToRefreshScrollView ptr = home.findViewById(R.id.pullToRefreshScrollView);
		GrowSteps.pull(ptr, true);
		waitFor("page 1", () -> list.getAdapter().getCount() == 10);
		GrowSteps.pull(ptr, false);
		waitFor("page 2", () -> list.getAdapter().getCount() == 11);
		GrowSteps.pull(ptr, false);
		waitFor("the end", () -> "已经全部加载完了".equals(lastToast()));
		settle();
		View first = list.getChildAt(0);
		assertEquals("[11, 2024 06, 4岁5个月, 第11条, 身高98cm ]", texts(first).subList(0, 5).toString());

		first.findViewById(R.id.like_layout).performClick();
		TextView like = first.findViewById(R.id.like);
		waitFor("the like", () -> like.getText().toString().equals("喜欢(1)"));
		first.findViewById(R.id.like_layout).performClick();
		assertEquals("您已经喜欢过了", lastToast());
		first.findViewById(R.id.share_layout).performClick();
		assertTrue(ShareSDK.shared.get(ShareSDK.shared.size() - 1).contains("小米的成长记录|第11条"));

		// another family's child, bound with their invite code, opened as the child list opens it
		String other = GrowSteps.signUp("13800000002", "豆妈");
		int stid = GrowSteps.call("student/create", "token", other, "name", "小豆", "birthday", "2021-03-01",
				"gender", 1, "title", "妈妈").getJSONObject("data").getInt("stid");
		GrowSteps.call("note/publish", "token", other, "photos[0]", url, "description", "小豆的第一天");
		String code = GrowSteps.call("student/code", "token", other).getJSONObject("data").getString("code");
		GrowSteps.call("relation/bind", "token", token, "code", code, "title", "阿姨");
		GrowUpActivity theirs = Robolectric.buildActivity(GrowUpActivity.class, new Intent(home, GrowUpActivity.class)
				.putExtra("isMyChild", false).putExtra("stid", stid)).setup().get();
		ListView theirList = theirs.findViewById(R.id.unScrollableListView);
		waitFor("their timeline", () -> theirList.getAdapter().getCount() == 1);
		settle();
		assertTrue(((TextView) theirs.findViewById(R.id.age)).getText().toString().startsWith("我叫小豆，今年"));
		assertTrue(texts(theirList).contains("小豆的第一天"));
		assertEquals(View.GONE, theirs.findViewById(R.id.edit).getVisibility());
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.back).getVisibility());
		assertEquals(View.GONE, theirList.getChildAt(0).findViewById(R.id.share_layout).getVisibility());
	}
}
