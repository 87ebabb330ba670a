/*
 * Hosts the personal section's screens in one window through the LocalActivityManager, starting
 * with the child list. mIdList keeps the order of the sub-activity ids. startSubActivity pushes an
 * id and shows its window, and finishFromSubActivity (also reached through back) destroys the top
 * entry and shows the one beneath it again, or finishes the whole group once one entry or none is
 * left. Back presses are passed on to the current sub-activity.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class PersonalActivityGroup extends ActivityGroup {
    /**
     * Stack of the sub-activity ids in the order they were shown; the last element is the visible
     * one.
     */
    private ArrayList<String> mIdList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent childListIntent = new Intent(this, ChildListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startSubActivity("ChildListActivity", childListIntent);
    }

    @Override
    public void onBackPressed() {
        // The group itself never finishes on Back; the current sub-activity decides, for example
        // by calling back().
        if (this.getLocalActivityManager().getCurrentActivity() != null) {
            this.getLocalActivityManager().getCurrentActivity().onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The id is pushed only when the manager returns a window; an id already on the stack moves to
     * the top, as the manager keeps one activity an id. CLEAR_TOP is added to the caller's intent.
     */
    public void startSubActivity(String Id, Intent intent) {
        Window window = getLocalActivityManager().startActivity(Id,
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (window != null) {
            mIdList.remove(Id);
            mIdList.add(Id);
            setContentView(window.getDecorView());
        }
    }

    public void finishFromSubActivity() {
        LocalActivityManager manager = getLocalActivityManager();
        int index = mIdList.size() - 1;
        // With only the root entry left (index 0), or an empty stack, the group finishes instead
        // of popping.
        if (index <= 0) {
            finish();
        } else {
            // With ids [A, B], B is destroyed and removed, and A is started again with its stored
            // intent.
            manager.destroyActivity(mIdList.get(index), true);
            mIdList.remove(index);
            index--;
            String lastId = mIdList.get(index);
            // SINGLE_TOP is added to that intent so the manager shows the existing A again instead
            // of building a new one.
            Window window = manager.startActivity(lastId,
                    manager.getActivity(lastId).getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            setContentView(window.getDecorView());
        }
    }

    public void back() {
        this.finishFromSubActivity();
    }
}
