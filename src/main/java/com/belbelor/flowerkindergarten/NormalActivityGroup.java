/*
 * Container for login and registration that keeps a stack of child ids in mIdList on top of its
 * LocalActivityManager. startSubActivity pushes an id and shows that child's window.
 * finishFromSubActivity destroys the top child and re-shows the one below it, and when only the
 * root is left the whole group finishes. The static myGroup lets children such as RegisterActivity
 * reach the group.
 */
package com.belbelor.flowerkindergarten;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 登录、注册的容器：根页面是 LoginActivity，注册、找回密码、创建孩子都在这里打开。
 * 退出登录和登录失效时带着 message 重新启动它。
 */
public class NormalActivityGroup extends ActivityGroup {

	/**
	 * Assigned in onCreate, so it refers to the most recently created group.
	 */
	public static NormalActivityGroup myGroup;

	private ArrayList<String> mIdList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myGroup = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		String message = getIntent().getStringExtra("message");
		// Only a non-null, non-empty message is shown, and it uses a long toast.
		if (message != null && message.length() > 0) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		startSubActivity("LoginActivity", new Intent(this, LoginActivity.class));
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the visible child, which decides whether to pop itself through
		// finishFromSubActivity.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}

	public void startSubActivity(String Id, Intent intent) {
		// CLEAR_TOP makes the manager replace a running child with the same id by a fresh one. The
		// id is pushed only when a window came back, so starting the same id twice pushes it
		// twice.
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}

	public void finishFromSubActivity() {
		LocalActivityManager manager = getLocalActivityManager();
		// Example: with list [Login, Register] the index is 1, so Register is destroyed and Login
		// is started again with SINGLE_TOP, which reuses the existing instance. With only [Login]
		// the index is 0 and the group finishes.
		int index = mIdList.size() - 1;
		if (index <= 0) {
			finish();
		} else {
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			String id = mIdList.get(index - 1);
			Window newWindow = manager.startActivity(id, manager.getActivity(id).getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			setContentView(newWindow.getDecorView());
		}
	}
}
