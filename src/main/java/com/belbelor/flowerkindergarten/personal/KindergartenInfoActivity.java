/*
 * Shows a kindergarten detail screen from a JSON string passed in the launching intent: its text,
 * a title extra, and up to nine image thumbnails in a fixed grid. onCreate parses the "obj" extra
 * into two parallel lists of thumbnail and full-size URLs. refresh then binds these lists to the
 * grid views that initView found, so initView must run before refresh. Tapping a thumbnail opens
 * ImagePagerActivity with that image's URL and every URL.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class KindergartenInfoActivity extends BaseActivity {

	public ProgressDialog mpDialog = null;
	private TextView countView = null, titleView=null, contentView=null;
	private String content = "";
	private String title="";

	private SmartImageView[] photos = null;// 单级页展示九个图片
	private List<String> imageThumbnailsList = new ArrayList<String>(),imageUrlList = new ArrayList<String>();// 图片缩略图、详细的图片路径
	private View.OnClickListener photoClickListener=null;
	private JSONObject detailObj=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_info);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		initView();
		// A missing "title" extra falls back to an empty string so setText never gets null.
		title=getIntent().getStringExtra("title")!=null?getIntent().getStringExtra("title"):"";
		// If this yields null, the text and lists stay empty and refresh hides all nine photos
		// with a count of 0.
		detailObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
		if(detailObj!=null)
		try {
			contentView.setText(detailObj.optString("text"));
			// If "images" is absent, the exception skips the rest, so no photos are shown.
			for (int i=0; i<detailObj.getJSONArray("images").length(); i++) {
				imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("thumbnail"));
				imageUrlList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//大图点击
		titleView.setText(title);
		photoClickListener=(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//图片
				Intent intent = new Intent(KindergartenInfoActivity.this,ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						JSONObject obj = new JSONObject().put(
								"filePath",imageUrlList.get(i));
						urlArray.put(obj);
					}
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Builds a JSON array of {"filePath": url} objects from every full-size URL and sends it
		// with the tapped one. The tapped index comes from the Integer tag set in initView, turned
		// to a string and parsed back.
		photoClickListener=(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//图片
				Intent intent = new Intent(KindergartenInfoActivity.this,ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						JSONObject obj = new JSONObject().put(
								"filePath",imageUrlList.get(i));
						urlArray.put(obj);
					}
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	
		//数据填充完毕调用refresh()方法
		refresh();
	}

	/**
	 * Takes a View so it fits a click handler; the view is unused, which lets onBackPressed pass
	 * null.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 初始化视图
	 */
	public void initView() {
		countView = (TextView) findViewById(R.id.photo_count);
		contentView=(TextView) findViewById(R.id.content);
		titleView=(TextView) findViewById(R.id.title);
		View photoNine = findViewById(R.id.photo_show);
		photos = new SmartImageView[9];
		photos[0] = (SmartImageView) photoNine.findViewById(R.id.photo_01);
		photos[1] = (SmartImageView) photoNine.findViewById(R.id.photo_02);
		photos[2] = (SmartImageView) photoNine.findViewById(R.id.photo_03);
		photos[3] = (SmartImageView) photoNine.findViewById(R.id.photo_04);
		photos[4] = (SmartImageView) photoNine.findViewById(R.id.photo_05);
		photos[5] = (SmartImageView) photoNine.findViewById(R.id.photo_06);
		photos[6] = (SmartImageView) photoNine.findViewById(R.id.photo_07);
		photos[7] = (SmartImageView) photoNine.findViewById(R.id.photo_08);
		photos[8] = (SmartImageView) photoNine.findViewById(R.id.photo_09);
		// Tags each view with its grid position so the click listener can find the matching entry
		// in imageUrlList.
		for (int i = 0; i < 9; i++)
			photos[i].setTag(i);
	}

	/**
	 * The listener is attached to the views here, so it must be assigned before this runs;
	 * assigning a new one later does not reach views that are already bound.
	 */
	public void refresh() {
		// Shows thumbnails in order and hides the rest: with 4 images, photos 0 to 3 are visible
		// and 4 to 8 are gone. Images past the ninth are never shown.
		for (int i = 0; i < 9; i++) {
			if (i < imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photos[i].setImageUrl(imageThumbnailsList.get(i),
						R.drawable.loading_image, R.drawable.loading_image);
				photos[i].setOnClickListener(photoClickListener);
			}
			else {
				photos[i].setVisibility(View.GONE);
			}
		}
		// The count uses the full list size, so 12 images read as 12 even though only nine appear.
		countView.setText(getString(R.string.total)+ imageThumbnailsList.size()+ getString(R.string.zhang));
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
}
