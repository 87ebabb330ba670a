/*
 * Shows the web page named in the launching intent inside a WebView, with a title bar. When the
 * page is not a study page, the header also offers a share button whose text depends on the user's
 * role. The WebView runs JavaScript and DOM storage with zoom, follows links inside itself, and is
 * paused and resumed with the activity. When the page asks for a fullscreen view, such as video,
 * the inner chrome client puts that view into the main container in landscape and hides the
 * WebView and header until the page exits fullscreen. The outer mCustomView field records whether
 * such a view is showing.
 */
package com.belbelor.flowerkindergarten;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.belbelor.util.API;

import org.json.JSONException;

public class WebViewActivity extends BaseActivity {
	private RelativeLayout headerLayout;
	private LinearLayout mainContainer;
	private String webUrl = "";
	private String title = "";
	private boolean isStudy = true;
	private WebView studyWebView = null;
	private TextView titleTextView = null;
	private View mCustomView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// Missing extras become empty strings, so setText and loadUrl below never receive null.
		webUrl = getIntent().getStringExtra("webUrl") == null ? "" : getIntent().getStringExtra("webUrl");
		title = getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title");
		// Without this extra the page counts as a study page, so the share button is hidden.
		isStudy = getIntent().getBooleanExtra("isStudy", true);
		
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);
		
		if (!isStudy) {
			findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.share_imageView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// role 16: parent
						if (MyApplication.ROLE == 16) {
							// If the child or user JSON lacks a field, getString or getInt throws
							// JSONException, which is caught below, and no share sheet opens.
							String childName = MyApplication.currentChild.getString("name");
							
							// The share text also receives "爸爸" when gender is 1 and "妈妈" for any
							// other value.
							String title = String.format(getString(R.string.who_s_school), childName);
							String text = String.format(getString(R.string.share_parent_school_text),
								childName,
								MyApplication.userInfo.getInt("gender") == 1 ? "爸爸" : "妈妈");
										
							API.showShare(WebViewActivity.this, title, webUrl, text);
							
						} else {
							String userName = MyApplication.userInfo.getString("name");
							
							String title =  String.format(getString(R.string.who_s_school), userName);
							String text = String.format(getString(R.string.share_teacher_school_text), userName);
										
							API.showShare(WebViewActivity.this, title, webUrl, text);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
			});
		} else {
			findViewById(R.id.share_imageView).setVisibility(View.GONE);
		}

		headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
		mainContainer = (LinearLayout) findViewById(R.id.main_container);
		studyWebView = (WebView) findViewById(R.id.study_webView);
		WebSettings settings = studyWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
	    settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		
		studyWebView.setWebChromeClient(new MyWebChromeClient());
		studyWebView.setWebViewClient(new WebViewClient() {
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                // Loading the clicked URL into the same view keeps navigation inside this activity
                // rather than handing it to another app.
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
		studyWebView.loadUrl(webUrl);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		studyWebView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		studyWebView.onResume();
	}
	
	public void back(View v) {
		// onBackPressed routes here too, so the back key closes the activity instead of stepping
		// back through web history.
		studyWebView.onPause();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	class MyWebChromeClient extends WebChromeClient {
		/**
		 * Saved just before entering fullscreen and restored on exit; it starts as portrait.
		 */
		private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		private CustomViewCallback mCustomViewCallback;
 
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		     // Delegates to the three-argument form, passing the last saved orientation as the
		     // requested one, which that method does not read.
		     onShowCustomView(view, mOriginalOrientation, callback);
		     super.onShowCustomView(view, callback);
		}
		
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		     // Only one fullscreen view is allowed at a time; a second request is declined at once
		     // through its own callback.
		     if (mCustomView != null) {
		    	  callback.onCustomViewHidden();
		     } else {
		    	 try {  
			    	 mOriginalOrientation = getRequestedOrientation();  
			    	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			    	 // The view is added to the container, and then the WebView and header are
			    	 // hidden, so the fullscreen content fills the space.
			    	 mainContainer.addView(view);  
			    	 mCustomView = view;  
			    	 mCustomViewCallback = callback;  
			    	 studyWebView.setVisibility(View.GONE);      
			    	 headerLayout.setVisibility(View.GONE);
		    	 } catch (Exception e) {
		    	}
		     }  
		}
          
		@Override  
		public void onHideCustomView() {
			try {
		        setRequestedOrientation(mOriginalOrientation);  
			    headerLayout.setVisibility(View.VISIBLE);
			    studyWebView.setVisibility(View.VISIBLE);  

			    // This guards against a hide without a matching show. Notifying the stored
			    // callback lets the page leave fullscreen.
			    if (mCustomView != null) { 
		              mainContainer.removeView(mCustomView);  
		              mCustomView = null;  
		              mCustomViewCallback.onCustomViewHidden();  
			    }
			} catch (Exception e) {
			}   
		}
	}
}
