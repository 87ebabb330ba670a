/*
 * Hosts one embedded activity at a time through LocalActivityManager, picking the first screen
 * from MyApplication.ROLE. mIdList acts as a stack of started ids: startSubActivity pushes an id
 * and shows its window, and finishFromSubActivity pops one and shows the activity below it. Back
 * presses and activity results are passed on to the current embedded activity.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belbelor.flowerkindergarten.MyApplication;

import java.util.ArrayList;

public class GrowUpActivityGroup extends ActivityGroup {
	
	private ArrayList<String> mIdList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// ROLE 16 starts GrowUpActivity with "isMyChild", 8 starts TeacherHomeActivity, and any
		// other value starts NewLeaderHomeActivity. All three use the id "GrowUpActivity".
		if(MyApplication.ROLE == 16){
			Intent intent = new Intent(this, GrowUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isMyChild", true);
			startSubActivity("GrowUpActivity", intent);
		}
		else if(MyApplication.ROLE == 8){
			Intent intent = new Intent(this, TeacherHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("GrowUpActivity", intent);
		}
		else{
			Intent intent = new Intent(this, NewLeaderHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startSubActivity("GrowUpActivity", intent);
		}
	}
	
	/**
	 * Passes results on by casting the current embedded activity to GrowUpActivity and calling its
	 * onSubActivityResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((GrowUpActivity)this.getLocalActivityManager().getCurrentActivity()).onSubActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() {
		// Back is handled entirely by the embedded activity; the group itself only finishes
		// through finishFromSubActivity.
		if(getLocalActivityManager().getCurrentActivity() != null){
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void startSubActivity(String Id, Intent intent) {
		// The id is pushed and its window shown only when the manager returns a window.
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}
	
	public void finishFromSubActivity() {
		LocalActivityManager manager = this.getLocalActivityManager();
		// index points at the top id; with one id or none, the group itself finishes.
		int index = mIdList.size() - 1;
		if (index <= 0) {
			finish();
		} else {
			// With ids [A, B], index is 1: B is destroyed and removed, then A is restarted with
			// SINGLE_TOP and its window becomes the content.
			manager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			String id = mIdList.get(index - 1);
			Window newWindow = manager.startActivity(id, manager.getActivity(id).getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			setContentView(newWindow.getDecorView());
		}
	}
	
}
