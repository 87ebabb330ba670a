/*
 * Hosts the study screens as embedded child activities and keeps their ids in mIdList as a stack,
 * with the last entry being the one on screen. onCreate starts the main study screen through
 * startSubActivity, which pushes each id and shows its window. finishFromSubActivity pops the top
 * child and shows the one below, or ends the group when only one remains. Back presses go to the
 * current child.
 */
package com.belbelor.flowerkindergarten.study;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

public class StudyActivityGroup extends ActivityGroup {
	/**
	 * Ids in start order: startSubActivity appends to the end and finishFromSubActivity removes
	 * from the end.
	 */
	private ArrayList<String> mIdList;

	public StudyActivityGroup() {
		mIdList = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, StudyMainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startSubActivity("StudyMainActivity", intent);
	}

	@Override
	public void onBackPressed() {
		if (getLocalActivityManager().getCurrentActivity() != null) {
			getLocalActivityManager().getCurrentActivity().onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void startSubActivity(String Id, Intent intent) {
		LocalActivityManager mLocalActivityManager = getLocalActivityManager();

		Window window = mLocalActivityManager.startActivity(Id, intent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// An id is recorded only when a window came back, so the stack holds only children that
		// were shown.
		if (window != null) {
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}

	public void finishFromSubActivity() {
		LocalActivityManager mLocalActivityManager = getLocalActivityManager();

		int index = mIdList.size() - 1;
		// With one entry or none (index 0 or -1) the whole group finishes. For ids
		// [StudyMainActivity, X], index is 1, so X is destroyed and StudyMainActivity at index 0
		// is shown again.
		if (index <= 0) {
			finish();
		} else {
			mLocalActivityManager.destroyActivity(mIdList.get(index), true);
			mIdList.remove(index);
			index--;
			String lastId = mIdList.get(index);
			Activity lastActivity = mLocalActivityManager.getActivity(lastId);
			Intent lastIntent = lastActivity.getIntent();
			Window newWindow = mLocalActivityManager.startActivity(lastId,
					lastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			setContentView(newWindow.getDecorView());
		}
	}
}
