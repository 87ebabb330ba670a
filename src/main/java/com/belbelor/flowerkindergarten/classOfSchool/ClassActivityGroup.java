package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

public class ClassActivityGroup extends ActivityGroup {

	// 已启动的子Activity的id列表
	private ArrayList<String> mIdList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent classIntent = new Intent(this, ClassActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startSubActivity("ClassActivity", classIntent);
	}
	
	@Override
	public void onBackPressed() {
		if (getLocalActivityManager().getCurrentActivity() != null)
			this.getLocalActivityManager().getCurrentActivity().onBackPressed();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	public void startSubActivity(String Id, Intent intent) {
		Window window = this.getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			mIdList.add(Id); // 将该子Activity的id随即添加到ArrayList中去
			this.setContentView(window.getDecorView());// 启动该Activity主界面的UI。
		}
	}

	public void finishFromSubActivity() {
		LocalActivityManager manager = this.getLocalActivityManager();
		int index = mIdList.size() - 1;
		if (index <= 0) {
			finish();
		} else {
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			index--;
			String lastId = mIdList.get(index);
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			setContentView(newWindow.getDecorView());
		}
	}
}
