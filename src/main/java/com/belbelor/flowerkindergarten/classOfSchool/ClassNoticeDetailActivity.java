/*
 * Shows one notice, identified by the intent's "bid", with its title, time, source badge, text and
 * up to nine photos, and lets permitted users edit or delete it. onCreate binds the views, builds
 * a non-cancelable spinner and wires the settings menu, then calls doNoticeInfo. doNoticeInfo
 * posts the token, device id and bid, stores the returned "data" object in detailObj, fills the
 * views, and calls refresh to lay out the thumbnails. The modify button and the photo tap handler
 * both read detailObj. onResume refetches only when the app-wide reloadNoticeInfo flag is set. A
 * successful delete sets reloadNoticeList and closes the screen.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNoticeDetailActivity extends BaseActivity {

	/**
	 * Shown before each request and cancelled in both the success and failure callbacks; since it
	 * cannot be cancelled, the user waits for the reply.
	 */
	public ProgressDialog mpDialog = null;
	
	TextView titleView = null;
	TextView timeView = null;
	TextView contentView = null;
	TextView line = null;
	Button nameButton = null;

	/**
	 * Nine fixed thumbnail slots; the array index doubles as each view's tag and as the index into
	 * the notice's "images" array.
	 */
	private SmartImageView[] photos = null;
	
	/**
	 * Null until the first successful load; the modify button ignores clicks while it is null.
	 */
	private JSONObject detailObj = null;
	
	/**
	 * Falls back to 0 when the intent has no "bid" extra, and that value is still sent to the
	 * server.
	 */
	private int bid = 0;
	private boolean isSchool = false;
	
	private TextView deleteButton = null;
	private TextView modifyButton = null;
	private LinearLayout settingLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_class_notice_detail);
		initView();
		
		mpDialog = new ProgressDialog(this);
	    mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    mpDialog.setMessage("Loading");
	    mpDialog.setIndeterminate(false);
	    mpDialog.setCancelable(false);
	    
	    bid = getIntent().getIntExtra("bid", 0);
	    isSchool = getIntent().getBooleanExtra("isSchool", false);
	    
	    // Hides the settings toggle for role 16 everywhere and for role 8 on school notices. This
	    // is only the state before loading, because a successful load sets the toggle from the
	    // server's allowModify flag.
	    if (isSchool) {
	    	if (MyApplication.ROLE == 16 || MyApplication.ROLE == 8) {
	    		findViewById(R.id.setting).setVisibility(View.GONE);
	    	}
	    } else {
	    	if (MyApplication.ROLE == 16) {
	    		findViewById(R.id.setting).setVisibility(View.GONE);
	    	}
	    }
	    
	    findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the edit/delete menu open or closed.
				if (settingLayout.getVisibility() == View.VISIBLE) {
					settingLayout.setVisibility(View.GONE);
				} else {
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	    
	    //删除
  		deleteButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// Only the positive button calls doDeleteNotice. The menu closes right after the
  				// dialog opens, whichever button is chosen.
  				Dialog alertDialog = new AlertDialog.Builder(ClassNoticeDetailActivity.this).
  		        setIcon(R.drawable.warning).
  		        setTitle(getString(R.string.are_you_sure_delete_this_notice)).
  		        setPositiveButton(getString(R.string.ok),
  		            new DialogInterface.OnClickListener() {
  		                @Override
  		                public void onClick(DialogInterface dialog, int whichButton) {
  		                	dialog.dismiss();
  		                	doDeleteNotice();
  		                }
  		        }).
  		        setNegativeButton(getString(R.string.cancel),
  		            new DialogInterface.OnClickListener() {
  		                @Override
  		                public void onClick(DialogInterface dialog, int whichButton) {
  		                	dialog.dismiss();
  		                }
  		        }).
  		        create();
  		        alertDialog.show();
  		      
  		      settingLayout.setVisibility(View.GONE);
  			}
  		});
  		
		//修改
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingLayout.setVisibility(View.GONE);
				// Nothing to change until the notice has loaded.
				if (detailObj == null)
					return;
				// Hands the whole notice to the create screen as a JSON string, with isModify
				// marking this as an edit rather than a new notice.
				Intent i = new Intent(ClassNoticeDetailActivity.this, ClassNoticeCreateActivity.class);
				i.putExtra("detailObj", detailObj.toString());
				i.putExtra("isModify", true);
				startActivity(i);
			}
		});
		
	    doNoticeInfo();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The fetch is asynchronous, so the flag is cleared as soon as the request starts, not
		// when it completes. This stops later resumes from fetching again.
		if (MyApplication.reloadNoticeInfo) {
			doNoticeInfo();
			MyApplication.reloadNoticeInfo = false;
		}
	}
	
	public void initView() {
		deleteButton = (TextView) findViewById(R.id.delete);
		modifyButton = (TextView) findViewById(R.id.modify);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		line = (TextView) findViewById(R.id.image_line);
		titleView = (TextView) findViewById(R.id.title_view);
		contentView = (TextView) findViewById(R.id.content_view);
		timeView = (TextView) findViewById(R.id.time_view);
		nameButton = (Button) findViewById(R.id.name_button);
		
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
		
        // One listener serves all nine slots. It rebuilds the full list of image URLs as objects
        // keyed "filePath" and also passes the tapped image's URL. For example, tapping the third
        // thumbnail (tag 2) sends images[2].url as "filePath".
        View.OnClickListener photoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassNoticeDetailActivity.this, ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < detailObj.getJSONArray("images").length(); i++) {
						urlArray.put(new JSONObject().put("filePath", detailObj.getJSONArray("images").getJSONObject(i).getString("url")));
					}
					
					// The tag holds the Integer set in the loop below, so converting it to a
					// string and parsing it gives back the slot index.
					int position = Integer.parseInt(v.getTag().toString());
					intent.putExtra("filePath", detailObj.getJSONArray("images").getJSONObject(position).getString("url"));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		for (int i = 0; i < 9; i++) {
			photos[i].setOnClickListener(photoClickListener);
			photos[i].setTag(i);
		}
	}
	
	/**
	 * Shows one slot per image and hides the rest. For example, with 4 images, slots 0–3 load
	 * their "thumbnail" URLs with a loading placeholder and slots 4–8 are hidden. If "images" is
	 * missing, the exception leaves imageArray empty, so all nine slots are hidden and the divider
	 * keeps its current visibility.
	 */
	public void refresh() {
		if (detailObj != null) {
	        JSONArray imageArray = new JSONArray();
			try {
				imageArray = detailObj.getJSONArray("images");
				line.setVisibility(imageArray.length() <= 0 ? View.GONE : View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < imageArray.length(); i++) {
				photos[i].setVisibility(View.VISIBLE);
				try {
					photos[i].setImageUrl(
							imageArray.getJSONObject(i).getString("thumbnail"),
							R.drawable.loading_image,
							R.drawable.loading_image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for (int i = imageArray.length(); i < 9; i++) {
				photos[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Any status other than 200, any failed dueWithResponse check, or any message other than
	 * "success" leaves the current views unchanged.
	 */
	public void doNoticeInfo() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("bid", bid);
		
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.NOTICE_INFO, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				try {
					if (stateCode == 200) {
						JSONObject json = API.stringToJSONObject(new String(data));
						// When API.dueWithResponse rejects the reply, the server's message is
						// shown as a toast. When it passes but the message is not "success",
						// nothing is shown.
						if (API.dueWithResponse(ClassNoticeDetailActivity.this, json)) {
							if (json.getString("message").equals("success")) {
								detailObj = json.getJSONObject("data");
								titleView.setText(detailObj.getString("title"));
								timeView.setText(detailObj.getString("created"));
								// A positive "cid" marks a class notice, which gets the
								// class-office background and the current class name (empty if no
								// class is selected). Otherwise the notice gets the school-office
								// background and no text.
								nameButton.setBackgroundResource(detailObj.has("cid") && detailObj.getInt("cid") > 0 ? R.drawable.notice_class_office : R.drawable.notice_school_office);
								nameButton.setText(detailObj.has("cid") && detailObj.getInt("cid") > 0 ? String.format("%s", MyApplication.currentClass != null ? MyApplication.currentClass.getString("name") : "") : "");
								contentView.setText(detailObj.getString("content"));
								
								// The server's allowModify decides the final visibility of the
								// settings toggle and overrides the role-based hiding done in
								// onCreate.
								boolean canEdit = json.getJSONObject("exts").getBoolean("allowModify");  //是否可编辑、删除
								if (canEdit) {
									findViewById(R.id.setting).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.setting).setVisibility(View.GONE);
								}

					            refresh();
							}
						} else {
							ToastShow(json.getString("message"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	public void doDeleteNotice() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("bid", bid);
		
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.DELETE_NOTICE, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject json = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(ClassNoticeDetailActivity.this, json)) {
							if (json.getString("message").equals("success")) {
								// Raises the app-wide flag asking for the notice list to reload,
								// then closes this screen.
								MyApplication.reloadNoticeList = true;
								finish();
							} else {
								Toast.makeText(ClassNoticeDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} else {
							ToastShow(json.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
    
    /**
     * Takes a View so it can also serve as a click handler; the back key passes null.
     */
    public void back(View v) {

    	finish();
    }


}
