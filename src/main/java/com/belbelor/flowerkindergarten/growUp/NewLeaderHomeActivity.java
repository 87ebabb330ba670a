package com.belbelor.flowerkindergarten.growUp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.LeaderClassManagerActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MealActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.personal.KindergartenActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.BadgeView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLeaderHomeActivity extends BaseActivity implements View.OnClickListener{

	private SmartImageView iconView = null;
	private TextView nameView = null;
	private TextView title = null;
	private ProgressDialog mpDialog = null;
	private JSONArray classArray = null;
	private BadgeView[] badgeViews = new BadgeView[3];
	private BroadcastReceiver msgReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_teacher);
		
		mpDialog = new ProgressDialog(getParent());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
    	mpDialog.setIndeterminate(false);
    	mpDialog.setCancelable(false);
    	
    	iconView = (SmartImageView)findViewById(R.id.icon);
    	nameView = (TextView)findViewById(R.id.name);
    	title = (TextView)findViewById(R.id.title);
    	
    	findViewById(R.id.teacher_icon_photo).setBackgroundResource(R.drawable.leader_kindegarten);
    	((TextView)findViewById(R.id.teacher_text_photo)).setText(getString(R.string.kindergarten_info));
    	((TextView)findViewById(R.id.teacher_text_notice)).setText(getString(R.string.kindergarten_notice));
    	
    	findViewById(R.id.teacher_class).setOnClickListener(this);
    	findViewById(R.id.teacher_photo).setOnClickListener(this);
    	findViewById(R.id.teacher_notice).setOnClickListener(this);
    	findViewById(R.id.teacher_group).setOnClickListener(this);
    	findViewById(R.id.teacher_cookbook).setOnClickListener(this);
    	
    	badgeViews[0] = new BadgeView(this, findViewById(R.id.teacher_layout_group));
    	badgeViews[1] = new BadgeView(this, findViewById(R.id.teacher_layout_notice));
    	badgeViews[2] = new BadgeView(this, findViewById(R.id.teacher_layout_cookbook));
    	
    	for(int i = 0; i < 3; i++){
    		badgeViews[i].setBadgePosition(2);
    		badgeViews[i].setBadgeBackgroundColor(0xffff0000);
    		badgeViews[i].setTextColor(0xffffffff);
    		badgeViews[i].setTextSize(14);
    		badgeViews[i].setBadgeMargin(0);
    	}
		
    	msgReceiver = new BroadcastReceiver() {
			
    		@Override
    		public void onReceive(Context context, Intent intent) {
				String notificationType = intent.getStringExtra("notificationType");
				if(notificationType != null && notificationType.equalsIgnoreCase("refresh_hint"))
					refreshHintData();
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName()+".RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
		
		doGetClassList();
    	doLoginUserInformation();
    	doGetSchoolClassInformation();
    	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			if(MyApplication.userInfo != null){
				iconView.setImageUrl(MyApplication.userInfo.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
	        	nameView.setText(MyApplication.userInfo.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    	if(MyApplication.reloadModifyKindergartenInfo){
    		doGetSchoolClassInformation();
    		MyApplication.reloadModifyKindergartenInfo = false;
    	}
    	
    	refreshHintData();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	public void back(View view){
		finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.teacher_class: // 班级管理
				intent = new Intent(NewLeaderHomeActivity.this, LeaderClassManagerActivity.class);
				startActivity(intent);
				break;
			case R.id.teacher_photo: // 园简介
				intent = new Intent(NewLeaderHomeActivity.this, KindergartenActivity.class);
				startActivity(intent);
				break;
			case R.id.teacher_notice: // 园公告
				intent = new Intent(NewLeaderHomeActivity.this, ClassNoticeActivity.class);
				intent.putExtra("isSchool", true);
				startActivity(intent);
				break;
			case R.id.teacher_group: // 老师讨论
				intent = new Intent(NewLeaderHomeActivity.this, MessageListActivity.class);
				intent.putExtra("messageToType", MessageListActivity.MESSAGE_TO_TYPE_TEACHERS);
				startActivity(intent);
				break;
			case R.id.teacher_cookbook: // 食谱管理
				intent = new Intent(NewLeaderHomeActivity.this, MealActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	public void doLoginUserInformation(){
    	RequestParams params = new RequestParams();
    	params.put("token", MyApplication.token);
    	params.put("deviceId", MyApplication.DEVICEID);
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler() {

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			if (statusCode == 200){
    				JSONObject respObject = API.stringToJSONObject(new String(responseBody));
    				try {
    					if(API.dueWithResponse(NewLeaderHomeActivity.this, respObject)){
    						if(respObject.getString("message").equals("success")){
        						MyApplication.userInfo = respObject.getJSONObject("data");
        						iconView.setImageUrl(MyApplication.userInfo.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
        			        	nameView.setText(MyApplication.userInfo.getString("name"));
        					}
    					}else{
    						ToastShow(respObject.getString("message"));
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    		}
    	});
    }
	
	public void doGetSchoolClassInformation(){
    	RequestParams params = new RequestParams();
    	params.put("token", MyApplication.token);
    	params.put("deviceId", MyApplication.DEVICEID);
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler() {

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			if (statusCode == 200){
    				JSONObject respObject = API.stringToJSONObject(new String(responseBody));
    				try {
    					if(API.dueWithResponse(NewLeaderHomeActivity.this, respObject)){
    						if(respObject.getString("message").equals("success")){
    							MyApplication.currentSchool = respObject.getJSONObject("data");
        						title.setText(respObject.getJSONObject("data").getString("name"));
        					}
    					}else{
    						ToastShow(respObject.getString("message"));
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    		}
    	});
    }
	
	public void doGetClassList(){
    	RequestParams params = new RequestParams();
    	params.put("token", MyApplication.token);
    	params.put("deviceId", MyApplication.DEVICEID);
    	mpDialog.show();
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	client.post(API.ROOT_URL + API.LIST_CLASS, params, new AsyncHttpResponseHandler() {

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			mpDialog.cancel();
    			if (statusCode == 200){
    				JSONObject respObject = API.stringToJSONObject(new String(responseBody));
    				try {
    					if(API.dueWithResponse(NewLeaderHomeActivity.this, respObject)){
    						if(respObject.getString("message").equals("success")){
        						classArray = respObject.getJSONArray("data"); 
        					}
    					}else{
    						ToastShow(respObject.getString("message"));
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
    			if(classArray != null && classArray.length() != 0)
    				doClassInformation();
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			mpDialog.cancel();
    		}
    	});
    }
	
	public void doClassInformation(){
    	RequestParams params = new RequestParams();
    	params.put("token", MyApplication.token);
    	params.put("deviceId", MyApplication.DEVICEID);
    	mpDialog.show();
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	client.post(API.ROOT_URL + API.CLASS_INFORMATION, params, new AsyncHttpResponseHandler() {

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			mpDialog.cancel();
    			if (statusCode == 200){
    				JSONObject respObject = API.stringToJSONObject(new String(responseBody));
    				try {
    					if(API.dueWithResponse(NewLeaderHomeActivity.this, respObject)){
    						if(respObject.getString("message").equals("success")){
        						MyApplication.currentClass = respObject.getJSONObject("data"); // 当前班级信息
        						refreshHintData();
        					}else{
        						ToastShow(respObject.getString("message"));
        					}
    					}else{
    						ToastShow(respObject.getString("message"));
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			mpDialog.cancel();
    		}
    	});
    }
	
	private void refreshHintData(){
		// 数据标记功能
		for(int i = 0; i < 3; i++){
			int hintNumber = 0;
			try{
				switch(i){
					case 0:
						hintNumber = MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_TEACHERS, 0);
						break;
					case 1:
						hintNumber = MyApplication.mDataSyncManager.getSchoolHintNumber(2, MyApplication.currentSchool != null ? MyApplication.currentSchool.getInt("scid") : 0);
						break;
					case 2:
						hintNumber = MyApplication.mDataSyncManager.getSchoolHintNumber(8, MyApplication.currentSchool != null ? MyApplication.currentSchool.getInt("scid") : 0);
						break;
				}
			}catch(JSONException e){
				// no hint when the school id can't be read
				hintNumber = 0;
			}
			
			if(hintNumber != 0){
				badgeViews[i].show();
				badgeViews[i].setText(String.valueOf(hintNumber));
			}else{
				badgeViews[i].hide();
			}
		}
	}


}
