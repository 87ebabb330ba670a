/*
 * Fetches the kindergarten's details and shows its name, phone and description, keeping the whole
 * data object in detailObj. The setting button depends on MyApplication.ROLE: for 16 a confirmed
 * tap calls doExitClass, which on success chains doRevokeApply, which opens
 * SearchKindergartenActivity and finishes; for 4 it opens KindergartenModifyActivity with
 * detailObj; for any other role it is hidden. onResume refetches when
 * MyApplication.reloadModifyKindergartenInfo is set, and leaving the screen always asks for
 * confirmation.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenEditActivity extends BaseActivity {

	private TextView gardenInfoNameTextView = null;
	private TextView phoneTextView = null;
	private TextView addressTextView = null;
	private TextView title = null;
	private TextView gardenDescriptionTextView = null;
	private ProgressDialog mpDialog;
	/**
	 * Starts empty and is replaced by configItems, so the role-4 edit button sends "{}" before the
	 * first load.
	 */
	private JSONObject detailObj = new JSONObject();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_edit);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		title = (TextView) findViewById(R.id.title);
		gardenInfoNameTextView = (TextView) findViewById(R.id.name);
		phoneTextView = (TextView) findViewById(R.id.tel);
		gardenDescriptionTextView = (TextView) findViewById(R.id.description);

		doGetChildSchoolClassInformation();
		
		if(MyApplication.ROLE == 16)
		{
			findViewById(R.id.setting).setVisibility(View.VISIBLE);
			findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					// Only the positive button goes on to doExitClass; cancel just closes the
					// dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(KindergartenEditActivity.this)
					               .setIcon(R.drawable.warning)
					               .setTitle(R.string.exit_class_confirm)
					               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int whichButton) {
					                   	dialog.dismiss();
					                   	doExitClass();
					                   }
					               })
					               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int whichButton) {
					                   	dialog.dismiss();
					                   }
					               })
					               .create();
					alertDialog.show();
				}
			});
		}
		else if(MyApplication.ROLE == 4)
		{
			findViewById(R.id.setting).setVisibility(View.VISIBLE);
			findViewById(R.id.setting).setBackgroundResource(R.drawable.class_manager_edit);
			findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View paramView) {
					Intent intent = new Intent(KindergartenEditActivity.this, KindergartenModifyActivity.class);
					intent.putExtra("obj", detailObj.toString());
					// Unlike the last row in KindergartenActivity's read-only path, isChange is
					// true here.
					intent.putExtra("isChange", true);
					startActivity(intent);
				}
			});
		}
		else
		{
			findViewById(R.id.setting).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads every expected field before changing anything, so a missing key throws and leaves
	 * detailObj and the views unchanged. The getString and getJSONArray calls whose results are
	 * dropped still enforce that scid, address and photos exist; for example, a response without
	 * "address" shows nothing new.
	 */
	public void configItems(JSONObject result)
	{
		try {

			JSONObject data = result.getJSONObject("data");
			data.getString("scid");
			String scname = data.getString("name");
			String description = data.getString("description");
			String tel = data.getString("tel");
			data.getString("address");
			data.getJSONArray("photos");
			
			detailObj = data;
			gardenInfoNameTextView.setText(scname);
			phoneTextView.setText(tel);
			gardenDescriptionTextView.setText(description);
			
			title.setText(scname);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag means neither this onResume nor KindergartenActivity's will refetch
		// until it is set again.
		if(MyApplication.reloadModifyKindergartenInfo)
		{
			doGetChildSchoolClassInformation();
			MyApplication.reloadModifyKindergartenInfo = false;
		}
	}

	public void onBackPressed() {
		back(null);
	}
	/**
	 * Finishing needs confirmation; Cancel keeps the user on this screen.
	 */
	public void back(View v)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(KindergartenEditActivity.this)
		               .setIcon(R.drawable.warning)
		               .setTitle(getString(R.string.are_you_sure_exit_edit))
		               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                   	dialog.dismiss();
		                       finish();
		                   }
		               })
		               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                   	dialog.dismiss();
		                   }
		               })
		               .create();
		alertDialog.show();
	}
	
	/**
	 * Same request as in KindergartenActivity; a passing response with message "success" is handed
	 * whole to configItems.
	 */
	public void doGetChildSchoolClassInformation()
    {
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler() 
		{

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				mpDialog.cancel();
				if(stateCode==200)
				{
					JSONObject obj = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(KindergartenEditActivity.this, obj)) {
							if(obj.getString("message").equals("success"))
							{
								configItems(obj);
							}
							
						}
						else
						{
							ToastShow(obj.getString("message"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] response,
					Throwable throwable) {

				mpDialog.cancel();
				
			}
		});
    }
	
	/**
	 * Step one of leaving: the spinner is shown, and only a passing response with message
	 * "success" moves on to doRevokeApply, while any other message is shown as a toast.
	 */
	public void doExitClass()
    {
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.EXIT_CLASS, params, new AsyncHttpResponseHandler() 
		{

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				// The spinner closes here even on success, so doRevokeApply runs without it being
				// shown.
				mpDialog.cancel();
				if(stateCode==200)
				{
					JSONObject obj = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(KindergartenEditActivity.this, obj)) {
							
							if(obj.getString("message").equals("success"))
							{
								doRevokeApply();
							}
							else
							{
								ToastShow(obj.getString("message"));
							}
						}
						else
						{
							ToastShow(obj.getString("message"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] response,
					Throwable throwable) {

				mpDialog.cancel();
				
			}
		});
    }
	
	/**
	 * Runs only after doExitClass succeeds. Once API.dueWithResponse passes, whatever the message,
	 * it opens SearchKindergartenActivity and finishes this screen; otherwise the message is shown
	 * as a toast.
	 */
	public void doRevokeApply()
    {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.REVOKE_INTO_CLASS_APPLY, params, new AsyncHttpResponseHandler() 
		{

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				mpDialog.cancel();
				if(stateCode==200)
				{
					JSONObject obj = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(KindergartenEditActivity.this, obj)) {
							Intent intent = new Intent(KindergartenEditActivity.this, SearchKindergartenActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							ToastShow(obj.getString("message"));
						}

					} catch (Exception e) {
						
					}

				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] response,
					Throwable throwable) {

				mpDialog.cancel();
				
			}
		});
    }
}
