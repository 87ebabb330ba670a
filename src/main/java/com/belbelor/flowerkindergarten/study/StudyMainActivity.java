/*
 * Shows the study menu inside a hosting activity and opens study web pages in WebViewActivity.
 * Each launch passes a title, the page address under "webUrl" and "isStudy" set to true. Three
 * menu views have their own listeners with fixed addresses, while the shared onClick picks an
 * address from url using the clicked view's numeric tag. The back key and back(View) both finish
 * the activity.
 */
package com.belbelor.flowerkindergarten.study;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tordara.yeylsb.R;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.WebViewActivity;

public class StudyMainActivity extends BaseActivity implements
		View.OnClickListener {
	private ProgressDialog mpDialog = null;
	/**
	 * Addresses are picked by view tag in onClick. url[6], url[7] and url[8] match the story, poem
	 * and song listeners below.
	 */
	public String[] url = new String[] {
			"http://m.ximalaya.com/album-tag/kid",
			"http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E6%AD%8C%E5%A4%A7%E5%85%A8/rank",
			"http://m.ximalaya.com/album-quan/kid-%E7%9D%A1%E5%89%8D%E6%95%85%E4%BA%8B/rank",
			"http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E7%AB%A5%E8%8B%B1%E8%AF%AD/rank",
			"http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E7%AB%A5%E7%A7%91%E6%99%AE/rank",
			"http://m.ximalaya.com/album-quan/kid-%E7%BB%98%E6%9C%AC%E6%95%85%E4%BA%8B/rank",
			"http://www.tuxiaobei.com/list/3/",
			"http://www.tuxiaobei.com/list/9/",
			"http://www.tuxiaobei.com/list/2/" };

	private ImageView[] studyItem = new ImageView[9];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_main);
		// The dialog is built on getParent(), the activity hosting this embedded screen.
		mpDialog = new ProgressDialog(getParent());
		 mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 mpDialog.setMessage("Loading");
		 mpDialog.setIndeterminate(false);
		 mpDialog.setCancelable(false);
		findViewById(R.id.study_poetry).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(StudyMainActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.poem));
				intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/9/");
				intent.putExtra("isStudy", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.study_song).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(StudyMainActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.song));
				intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/2/");
				intent.putExtra("isStudy", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.study_story).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(StudyMainActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.story));
				intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/3/");
				intent.putExtra("isStudy", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The tag must be text holding a whole number from 0 to 8. A non-numeric tag makes
		// Integer.valueOf throw, and a larger number runs past the end of url. For example, tag
		// "2" opens url[2] with an empty title.
		int i = Integer.valueOf(v.getTag().toString());
		// Tag 0 is skipped, so url[0] is never opened from here.
		if (i != 0) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "");
			intent.putExtra("webUrl", url[i]);
			intent.putExtra("isStudy", true);
			startActivity(intent);
		}
	}
	

	@Override
	public void onBackPressed() {
		// Routed through back(View) so that the back key and any caller of back end the screen the
		// same way.
		back(null);
	}
	
	public void back(View view) {
		finish();
	}
}
