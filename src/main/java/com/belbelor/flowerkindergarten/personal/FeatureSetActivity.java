/*
 * Settings screen that clears the image disk cache, opens the about page, shows the app version,
 * toggles two notification switches and logs out. The switches' states come from the server
 * through doGetSetting. A user toggle sends both flags through setNotice, and a completed update
 * calls doGetSetting again to re-sync. The reloadClass and reloadTeacher flags mark changes made
 * in code, so the change listeners do not send them back. Logout asks for confirmation, then calls
 * the shared LoginManager. The listener registered here clears preferences and restarts at
 * NormalActivityGroup in a fresh task.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.util.API;
import com.belbelor.util.AppInitManager;
import com.belbelor.util.LoginManager;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureSetActivity extends BaseActivity{
	private TextView cacheNameTextView = null;
	private TextView versionTextView = null;
	private Switch noticeSwitchClass = null;
    private Switch noticeSwitchTeacher = null;
	private ProgressDialog mpDialog = null;
	/**
	 * Set just before setChecked is called in code, and cleared by the listener call that the
	 * change triggers. CompoundButton notifies only when the state actually changes, so
	 * doGetSetting sets a flag only when the value differs. Otherwise the flag would stay true and
	 * swallow the user's next toggle.
	 */
	private boolean reloadClass = false;
	private boolean reloadTeacher = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_set);
		
	    mpDialog = new ProgressDialog(this);

		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	    mpDialog.setMessage("Loading"); 

	    mpDialog.setIndeterminate(false); 

	    mpDialog.setCancelable(false);
		
		cacheNameTextView = (TextView)findViewById(R.id.text_cache);
		versionTextView = (TextView)findViewById(R.id.text_version);
		
		findViewById(R.id.line_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Dialog alertDialog = new AlertDialog.Builder(FeatureSetActivity.this). 

				        setIcon(R.drawable.warning). 
				        setTitle(getString(R.string.are_you_sure_clear_cache)). 
				        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				          @Override 

				          public void onClick(DialogInterface dialog, int whichButton) { 
				        	  dialog.dismiss();
				        	  // Clears only the ImageLoader disk cache. The memory cache is not
				        	  // touched here.
				        	  ImageLoader.getInstance().clearDiskCache();
				          
				          } 

				        }). 
				        setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
				          @Override 
				          public void onClick(DialogInterface dialog, int whichButton) { 

				        	  dialog.dismiss();
				          } 

				        }).create(); 

				        alertDialog.show();
			}
		});
		
		findViewById(R.id.line_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeatureSetActivity.this, AboutUsViewActivity.class);
            	startActivity(intent);
			}
		});
		
		noticeSwitchClass = (Switch)findViewById(R.id.switch_notice);
        noticeSwitchTeacher = (Switch)findViewById(R.id.switch_notice2);
		noticeSwitchClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// A change made while reloading the settings is not sent back to the server
				if(!reloadClass)
				{
                    JSONObject obj = new JSONObject();
                    try {
                        // Both flags are sent on every toggle, with the other switch's current
                        // state included. For example, turning class notices off while teacher
                        // notices are on sends {"1":false,"2":true}.
                        obj.put("1", isChecked);
                        obj.put("2", noticeSwitchTeacher.isChecked());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setNotice(obj);
				}
				else 
					reloadClass = false;
			}
        });
        noticeSwitchTeacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(!reloadTeacher)
                {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("1", noticeSwitchClass.isChecked());
                        obj.put("2", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setNotice(obj);
                }
                else
                    reloadTeacher = false;
            }
        });

        // When MyApplication.ROLE equals 16, the second notification row and its divider are
        // hidden, but that switch's state is still sent in every update.
        if(MyApplication.ROLE == 16)
		{
			findViewById(R.id.line_notice_set2).setVisibility(View.GONE);	
			findViewById(R.id.line).setVisibility(View.GONE);
		}
		
		// Runs after both change listeners exist, so the reload flags set in its reply are
		// consumed by those listeners.
		doGetSetting();
		
		cacheNameTextView.setText("");
		versionTextView.setText(getVersion());
		
		// Registered on the shared LoginManager, so it replaces any listener set earlier. NEW_TASK
		// together with CLEAR_TASK removes the existing back stack before NormalActivityGroup
		// starts.
		MyApplication.mLoginManager.setLogoutListener(new LoginManager.OnLogoutListener() {
			
			@Override
			public void logout(JSONObject obj) {
    	    	cleanPreferences();
    	    	
    	        Intent intent = new Intent(FeatureSetActivity.this, NormalActivityGroup.class);
    			
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			startActivity(intent);
    			
			}
		});
		
		
		findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Dialog alertDialog = new AlertDialog.Builder(FeatureSetActivity.this). 
				        setIcon(R.drawable.warning). 
				        setTitle(R.string.logout_confirm). 
				        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				          @Override 
				          public void onClick(DialogInterface dialog, int whichButton) { 
				        	  dialog.dismiss();
				        	  
				      		MyApplication.mLoginManager.doLogout();
				          } 

				        }). 
				        setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
				          @Override 
				          public void onClick(DialogInterface dialog, int whichButton) { 

				        	  dialog.dismiss();
				          } 

				        }).create(); 

				        alertDialog.show();
			}
		});
	}
	
	public void setNotice(JSONObject notifyObj)
	{
		// On error only a toast is shown, and the switch keeps the state the user gave it. On
		// completion the settings are refetched, so the switches reflect what the server saved.
		MyApplication.mAppInitManager.switchAppNotification(notifyObj, new AppInitManager.OnAppInitListener() {
			
			@Override
			public void onInitError(String errorMessage) {
				ToastShow(getString(R.string.setting_error));
			}
			
			@Override
			public void onInitComplete(int status) {
				doGetSetting();
			}
		});
	}
	
	/**
	 * Reads "banNotify" from the user information and derives both switches from it. Each switch
	 * is on unless its key is listed. For example, ["2"] gives class on and teacher off, and an
	 * empty array turns both on. The results are stored as "1"/"0" under ClassNotification and
	 * TeacherNotification.
	 */
	public void doGetSetting()
	{
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);  
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params ,new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int stateCode, Header[] header, byte[] data) {
		        
		    	mpDialog.cancel();
		    	if(stateCode == 200)
		    	{
		    		JSONObject obj =API.stringToJSONObject(new String(data));
		    		
		    		try {
		    			if(API.dueWithResponse(FeatureSetActivity.this, obj))
		    			{
		    				if(obj.getString("message").equals("success"))
		    				{
		    					// "1" and "2" in banNotify mean the class and teacher notifications are turned off
		    					JSONArray array = obj.getJSONObject("data").getJSONArray("banNotify");
                                boolean switchClass = true;
                                boolean switchTeacher = true;
                                for(int i=0; i<array.length(); i++)
                                {
                                    if(array.getString(i).equals("1"))
                                        switchClass = false;
                                    if(array.getString(i).equals("2"))
                                        switchTeacher = false;
                                }
                                // setChecked is called only on a real difference, so the reload
                                // flag is set only when the listener will actually run and clear
                                // it.
                                if(switchClass != noticeSwitchClass.isChecked())
                                {
                                    reloadClass = true;
                                    noticeSwitchClass.setChecked(switchClass);
                                }
                                if(switchTeacher != noticeSwitchTeacher.isChecked())
                                {
                                    reloadTeacher = true;
                                    noticeSwitchTeacher.setChecked(switchTeacher);
                                }
                                // The preferences are written on every successful read, even when
                                // neither switch changed.
                                setPreferencesValue("ClassNotification", switchClass ? "1" : "0");
                                setPreferencesValue("TeacherNotification", switchTeacher ? "1" : "0");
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
		    public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
		    {
		    	mpDialog.cancel();
		    }
		});
	}
	
	public void back(View view)
	{
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
	    back(null);
	}
		
	/**
	 * Returns the installed package's versionName. Any exception is logged and the get_error
	 * string is returned instead.
	 */
	public String getVersion() 
	{
	    String version;
	    try
	    {
		    PackageManager manager = this.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    version = info.versionName;
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	version = getString(R.string.get_error);
	    }
	    
	    return version;
	}
}
