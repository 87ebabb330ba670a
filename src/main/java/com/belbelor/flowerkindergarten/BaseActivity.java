/*
 * Base class for the app's screens. It offers short toasts, shown either at the default position
 * or centred, and helpers over the shared "config" preferences. Those preferences are opened in
 * MyApplication.onCreate, so the helpers depend on that field already being set.
 */
package com.belbelor.flowerkindergarten;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 所有页面的基类：提示和保存在 MyApplication.mSharedPreferences 里的设置。
 */
public class BaseActivity extends Activity {

	public void ToastShow(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void ToastCenterShow(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	//保存登录账号和密码，下次启动自动登录
	public void savePreferences(String username, String password) {
		// commit() writes synchronously on the calling thread. remember=true marks the stored pair
		// as the one to reuse on the next start.
		MyApplication.mSharedPreferences.edit()
				.putString("username", username)
				.putString("password", password)
				.putBoolean("remember", true)
				.commit();
	}

	//忘记登录密码，保留账号
	public void cleanPreferences() {
		// Only the password is blanked and the flag cleared, so the username stays available to
		// the login form.
		MyApplication.mSharedPreferences.edit()
				.putString("password", "")
				.putBoolean("remember", false)
				.commit();
	}

	/**
	 * Returns "" rather than null for a key that was never stored.
	 */
	public String getPreferencesValue(String key) {
		return MyApplication.mSharedPreferences.getString(key, "");
	}

	public void setPreferencesValue(String key, String value) {
		MyApplication.mSharedPreferences.edit().putString(key, value).commit();
	}
}
