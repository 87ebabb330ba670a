/*
 * Shows the app's version name, read from PackageManager and formatted into
 * personal_version_format. Back closes the screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.belbelor.flowerkindergarten.BaseActivity;

/**
 * 关于我们：应用名称与版本
 */
public class AboutUsViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		String version = "";
		// If the lookup throws, version stays "" and the formatted text is still shown, with an
		// empty version.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.text_version)).setText(String.format(getString(R.string.personal_version_format), version));
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}
}
