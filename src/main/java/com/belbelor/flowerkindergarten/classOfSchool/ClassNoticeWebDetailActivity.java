/*
 * Shows one notice, identified by the intent's "bid", as a web page, and offers the same edit and
 * delete menu as the plain detail screen. onCreate binds the views and configures the WebView,
 * builds the spinner, applies role-based hiding of the settings toggle and wires the menu. It then
 * takes a fallback URL from the intent's "url" extra and calls doNoticeInfo. The notice-info reply
 * is stored in detailObj, sets the toggle from allowModify, may replace noticeUrl with the
 * notice's own "url", and then loads the page. onResume refetches when reloadNoticeInfo is set. A
 * successful delete sets reloadNoticeList and finishes.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONObject;

public class ClassNoticeWebDetailActivity extends BaseActivity {
	public ProgressDialog mpDialog = null;
	
	private WebView noticeWebView = null;
	
	private JSONObject detailObj = null;
	
	/**
	 * Always assigned from getIntExtra in onCreate, so it holds 0 rather than null when the extra
	 * is absent.
	 */
	private Integer bid = null;
	private boolean isSchool = false;
	/**
	 * Page to load when the server's notice has no usable "url"; it stays empty if the intent had
	 * none.
	 */
	private String noticeUrl = "";
	
	private TextView deleteButton = null;
	private TextView modifyButton = null;
	private LinearLayout settingLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_class_notice_web_detail);
		initView();
		
		mpDialog = new ProgressDialog(this);
	    mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    mpDialog.setMessage("Loading");
	    mpDialog.setIndeterminate(false);
	    mpDialog.setCancelable(false);
	    
	    bid = getIntent().getIntExtra("bid", 0);
	    isSchool = getIntent().getBooleanExtra("isSchool", false);
	    
	    // Role 16 never sees the toggle on entry, and role 8 does not on school notices; a
	    // successful load later overrides this with allowModify.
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
  				// Only the positive button triggers the delete request; the menu is hidden
  				// immediately after the dialog opens.
  				Dialog alertDialog = new AlertDialog.Builder(ClassNoticeWebDetailActivity.this).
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
				// Opens the create screen in edit mode with the loaded notice serialized as a JSON
				// string.
				Intent i = new Intent(ClassNoticeWebDetailActivity.this, ClassNoticeCreateActivity.class);
				i.putExtra("detailObj", detailObj.toString());
				i.putExtra("isModify", true);
				startActivity(i);
			}
		});
		
	    // Set before doNoticeInfo runs, so the reply can fall back to this value when the notice
	    // has no URL of its own.
	    noticeUrl = getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "";
	    
	    doNoticeInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset right after the asynchronous fetch starts, not once it has finished.
		if (MyApplication.reloadNoticeInfo) {
			doNoticeInfo();
			MyApplication.reloadNoticeInfo = false;
		}
	}
	
	public void initView() {
		deleteButton = (TextView) findViewById(R.id.delete);
		modifyButton = (TextView) findViewById(R.id.modify);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		
		// Zoom, wide viewport, JavaScript and DOM storage are enabled so the notice page renders
		// as a full web page inside this view.
		noticeWebView = (WebView) findViewById(R.id.notice_web_view);
		WebSettings webSettings = noticeWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		noticeWebView.setWebChromeClient(new WebChromeClient());
		noticeWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the clicked link in this same WebView and then returns the default result.
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
	}
	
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
					// A non-200 status, a failed dueWithResponse check, or a non-"success" message
					// leaves the page unloaded; only the failed check shows a toast.
					if (stateCode == 200) {
						JSONObject json = API.stringToJSONObject(new String(data));
						if (API.dueWithResponse(ClassNoticeWebDetailActivity.this, json)) {
							if (json.getString("message").equals("success")) {
								detailObj = json.getJSONObject("data");

								// The server's allowModify sets the final visibility of the
								// settings toggle, overriding the role-based hiding from onCreate.
								boolean canEdit = json.getJSONObject("exts").getBoolean("allowModify");  //是否可编辑、删除
								if (canEdit) {
									findViewById(R.id.setting).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.setting).setVisibility(View.GONE);
								}

								// The server URL is used only when it is present, non-empty and
								// not the literal text "null". For example, a "url" of "null"
								// keeps the intent's URL.
								if (detailObj.has("url") && detailObj.getString("url").length() > 0 && !detailObj.getString("url").equalsIgnoreCase("null")) {
									noticeUrl = detailObj.getString("url");
								}
								// Runs even when both sources gave no URL, in which case the empty
								// string is passed to the WebView.
								noticeWebView.loadUrl(noticeUrl);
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
						if (API.dueWithResponse(ClassNoticeWebDetailActivity.this, json)) {
							if (json.getString("message").equals("success")) {
								// Asks the notice list to reload through the app-wide flag, then
								// closes this screen.
								MyApplication.reloadNoticeList = true;
								finish();
							} else {
								Toast.makeText(ClassNoticeWebDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Takes a View so it can act as a click handler; the back key calls it with null.
     */
    public void back(View v) {

    	finish();
    }
}
