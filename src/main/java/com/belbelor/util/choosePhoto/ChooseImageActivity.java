/*
 * Shows the image paths passed in the intent's "data" extra in a grid and lets the user select up
 * to maxCount of them through ChildAdapter. The complete button shows the running count of
 * selected images. Pressing it hands the adapter's selection to a static listener, sets RESULT_OK
 * and finishes. Pressing back finishes without notifying the listener.
 */
package com.belbelor.util.choosePhoto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tordara.yeylsb.R;

import java.util.List;

public class ChooseImageActivity extends Activity {
	/**
	 * Static, so it must be set before this activity is launched; it stays set after the activity
	 * finishes.
	 */
	private static OnChooseImageListener listener;
	
	private List<String> list;
	private GridView mGridView;
	private ChildAdapter adapter;
	private TextView completeButton;
	
	private int maxCount = 9;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_image);
		
		// Defaults to 9 when the extra is absent.
		maxCount = getIntent().getIntExtra("maxCount", 9);
        
        list = getIntent().getStringArrayListExtra("data");
		
		mGridView = (GridView) findViewById(R.id.child_grid);
		completeButton = (TextView) findViewById(R.id.choose_complete);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onChoose(adapter.getSelectItems());
				}
				setResult(RESULT_OK);
				finish();
				
			}
		});
		adapter = new ChildAdapter(this , list, mGridView, maxCount);
		adapter.setOnCountListener(new ChildAdapter.OnCountListener() {
			@Override
			public void callback(int count) {
				// The label becomes the complete text followed by count and maximum, so three
				// selections out of nine show "3/9".
				completeButton.setText(getString(R.string.header_complete)+count+"/"+maxCount);
			}
		});
		mGridView.setAdapter(adapter);
	}

    @Override
    public void onBackPressed() {
        back(null);
        super.onBackPressed();
    }

    public void back(View btn) {
        finish();
    }
    
    public static void setOnChooseImageListener(OnChooseImageListener chooseListener) {
    	listener = chooseListener;
    }
    
    public interface OnChooseImageListener {
    	public void onChoose(List<String> selectItems);
    }
}
