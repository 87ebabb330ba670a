/*
 * Shows the user agreement page in a WebView, loading it from the server root URL plus the
 * agreement path. The screen closes on either the layout's back control or the system back key.
 */
package com.belbelor.flowerkindergarten;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordara.yeylsb.R;
import com.belbelor.util.API;

/**
 * 用户协议界面
 */
public class AgreementActivity extends BaseActivity {
	private WebView agreementWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		agreementWebView = (WebView) findViewById(R.id.agreement_webView);
		// 协议里的链接也在本页面打开
		agreementWebView.setWebViewClient(new WebViewClient());
		agreementWebView.loadUrl(API.ROOT_URL + API.ARGEEMENT);
	}

	/**
	 * Called from the layout's back control. onBackPressed passes null because the view argument
	 * is never read.
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}
}
