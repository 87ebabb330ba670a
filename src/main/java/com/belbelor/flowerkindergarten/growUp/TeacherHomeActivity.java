/*
 * Shows the teacher home screen: a header with the signed-in user's avatar, name and current
 * class, five shortcut buttons, and red count badges over them. onCreate builds the views,
 * registers a broadcast receiver and starts three independent POST requests (user info, class
 * list, school info) whose handlers write into MyApplication's shared static fields and refresh
 * the header. doGetClassList chains into doClassInformation once it holds a non-empty list, and
 * that sets the current class whose cid drives the badge counts in refreshHintData. Clicks on the
 * class, photo and notice buttons need the class list, and reload it through ReloadClassListener
 * before opening the next screen.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.belbelor.flowerkindergarten.classOfSchool.ClassEditActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassNoticeActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassPhotoActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MealActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.TeacherClassManagerActivity;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.BadgeView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHomeActivity extends BaseActivity implements View.OnClickListener {
	private SmartImageView iconView = null;
	private TextView nameView = null;
	private TextView title = null;
	private ProgressDialog mpDialog = null;
	/**
	 * Holds the class list from the last LIST_CLASS response whose message was "success". It stays
	 * null until one arrives and keeps its old value when a later response fails. onClick uses its
	 * length to choose between a single-class screen and a chooser.
	 */
	private JSONArray classArray = null;
	
	/**
	 * Index order matches the layouts attached in onCreate: 0 group, 1 photo, 2 notice, 3
	 * cookbook, 4 class. refreshHintData relies on this order when it picks a count for each slot.
	 */
	private BadgeView[] badgeViews = new BadgeView[5];
	private BroadcastReceiver msgReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_teacher);
		// The dialog is built on the parent activity's context rather than this one. Because it is
		// not cancelable, it stays up until a request handler calls cancel.
		mpDialog = new ProgressDialog(this.getParent());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		iconView = (SmartImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		title = (TextView) findViewById(R.id.title);
		
		findViewById(R.id.teacher_class).setOnClickListener(this);
		findViewById(R.id.teacher_photo).setOnClickListener(this);
		findViewById(R.id.teacher_notice).setOnClickListener(this);
		findViewById(R.id.teacher_group).setOnClickListener(this);
		findViewById(R.id.teacher_cookbook).setOnClickListener(this);
		
		badgeViews[0] = new BadgeView(this, findViewById(R.id.teacher_layout_group));
		badgeViews[1] = new BadgeView(this, findViewById(R.id.teacher_layout_photo));
		badgeViews[2] = new BadgeView(this, findViewById(R.id.teacher_layout_notice));
		badgeViews[3] = new BadgeView(this, findViewById(R.id.teacher_layout_cookbook));
		badgeViews[4] = new BadgeView(this, findViewById(R.id.teacher_layout_class));
		
		// All five badges get the same style: position 2, red background, white size-14 text and
		// no margin.
		for (int i = 0; i < 5; i++) {
			badgeViews[i].setBadgePosition(2);
			badgeViews[i].setBadgeBackgroundColor(0xFFFF0000);
			badgeViews[i].setTextColor(0xFFFFFFFF);
			badgeViews[i].setTextSize(14);
			badgeViews[i].setBadgeMargin(0);
		}
		// 注册广播接收
		msgReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String notificationType = intent.getStringExtra("notificationType");
				if(notificationType != null && notificationType.equalsIgnoreCase("refresh_hint")) {
					refreshHintData();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName()+".RECEIVER");
		// This registration must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(msgReceiver, intentFilter);
		
		// The three requests run in parallel, and their responses may arrive in any order.
		// Class-based badge counts are refreshed only once doClassInformation, which the
		// class-list response triggers, stores the current class.
		doGetClassList(null);
		doLoginUserInformation();
		doGetSchoolClassInformation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the header from the shared MyApplication fields each time the screen resumes,
		// so values changed elsewhere appear without a new request. A missing "avatar" or "name"
		// key throws JSONException and skips the rest of the header, but refreshHintData still
		// runs.
		try {
			if (MyApplication.userInfo != null) {
				iconView.setImageUrl(MyApplication.userInfo.getString("avatar"),
						R.drawable.avatar_default,
						R.drawable.avatar_default, 
						MyApplication.mLoginManager.getAvatarMaskImage()
				);
				nameView.setText(MyApplication.userInfo.getString("name"));
			}
			if (MyApplication.currentClass != null) {
				title.setText(MyApplication.currentClass.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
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
	
	public void back(View v) {
		finish();
	}
	
	@Override
	public void onClick(final View v) {
		// Class, photo and notice need at least one loaded class. Without one, the click is
		// deferred until the list has been fetched again.
		if ((v.getId() == R.id.teacher_class || v.getId() == R.id.teacher_photo || v.getId() == R.id.teacher_notice) && 
			(classArray == null || classArray.length() == 0)) {
			// No classes loaded yet: reload the list, then retry or show the empty-class dialog
			ReloadClassListener listener = new ReloadClassListener() {
				@Override
				public void OnComplete() {
					if (classArray == null || classArray.length() == 0) {
						classEmptyAction();
					} else {
						// On a retry classArray is non-empty, so this second call skips the guard
						// and reaches the switch. The listener only runs when the list request
						// returns status 200, so a failed request leaves the click without effect.
						onClick(v);
					}
				}
			};
			this.doGetClassList(listener);
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
		case R.id.teacher_class:
			// With exactly one class the target screen opens directly. With two or more,
			// ClassListActivity receives the whole list as a JSON string, a type (6, 2 or 3 for
			// these three buttons) and a title.
			if (classArray.length() == 1) {
				intent = new Intent(this, TeacherClassManagerActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 6);
				intent.putExtra("title", "班级成员");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		case R.id.teacher_photo:
			if (classArray.length()==1) {
				intent = new Intent(this, ClassPhotoActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("title", "班级相册");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		case R.id.teacher_notice:
			if (classArray.length()==1) {
				intent = new Intent(this, ClassNoticeActivity.class);
				intent.putExtra("isSchool", false);
				startActivity(intent);
			} else {
				intent = new Intent(this, ClassListActivity.class);
				intent.putExtra("type", 3);
				intent.putExtra("title", "公告栏");
				intent.putExtra("classArray", classArray.toString());
				startActivity(intent);
			}
			break;
		// Group messages and the cookbook don't depend on classArray and are never held back by
		// the guard above.
		case R.id.teacher_group:
			intent = new Intent(this, MessageListActivity.class);
			intent.putExtra("messageToType", MessageListActivity.MESSAGE_TO_TYPE_TEACHERS);
			startActivity(intent);
			break;
		case R.id.teacher_cookbook:
			intent = new Intent(this, MealActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts token and deviceId. On a "success" body it replaces MyApplication.userInfo and redraws
	 * avatar and name the same way onResume does. When API.dueWithResponse returns false, the
	 * server message is shown as a toast. Network failures are ignored.
	 */
	public void doLoginUserInformation() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] data) {
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								MyApplication.userInfo = obj.getJSONObject("data");
								iconView.setImageUrl(MyApplication.userInfo.getString("avatar"),
										R.drawable.avatar_default,
										R.drawable.avatar_default, 
										MyApplication.mLoginManager.getAvatarMaskImage()
								);
								nameView.setText(MyApplication.userInfo.getString("name"));
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int stateCode, Header[] headers, byte[] data, Throwable error) {
				
			}
		});
	}
	
	/**
	 * listener may be null, as in onCreate. The spinner shown here is cancelled in both callbacks.
	 */
	public void doGetClassList(final ReloadClassListener listener) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_CLASS, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								classArray = obj.getJSONArray("data");
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Called after parsing whether or not the body succeeded, so the listener
					// checks classArray itself. It is not called for non-200 replies or from
					// onFailure.
					if (listener != null) {
						listener.OnComplete();
					}
				}
				// This check sits outside the status test, so a non-200 reply still triggers
				// doClassInformation if an earlier list is held. Every list load, including the
				// reload from onClick, fetches the class information again.
				if (classArray != null && classArray.length() != 0) {
					doClassInformation();
				}
			}
			@Override
			public void onFailure(int stateCode, Header[] headers, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
		});
	}
	
	public void doClassInformation() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CLASS_INFORMATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								// refreshHintData reads cid from MyApplication.currentClass, so it
								// has to run after this assignment to count against the new class.
								MyApplication.currentClass = obj.getJSONObject("data");
								refreshHintData();
								title.setText(MyApplication.currentClass.getString("name"));
							} else {
								ToastShow(obj.getString("message"));
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int stateCode, Header[] headers, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	/**
	 * Stores the kindergarten object in MyApplication.currentSchool. refreshHintData reads its
	 * scid for the cookbook badge and passes 0 while this is still null.
	 */
	public void doGetSchoolClassInformation() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int stateCode, Header[] headers, byte[] data) {
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(TeacherHomeActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								MyApplication.currentSchool = obj.getJSONObject("data");
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int stateCode, Header[] headers, byte[] data, Throwable error) {
				
			}
		});
	}
	
	private void refreshHintData() {
		// Slot 0 (group) is counted first from teacher-message hints, with 0 as the second
		// argument and independent of any class.
		int count = MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_TEACHERS, 0);
		if (count != 0) {
			badgeViews[0].show();
			badgeViews[0].setText(String.valueOf(count));
		} else {
			badgeViews[0].hide();
		}
		
		// Without a current class holding "cid", all five badges are hidden, including slot 0 that
		// may have just been shown above.
		if (MyApplication.currentClass == null || !MyApplication.currentClass.has("cid")) {
			for (int i = 0; i < 5; i++) {
				badgeViews[i].hide();
			}
		} else {
			// Slots 1 to 4 each ask mDataSyncManager for one count: photo and notice use
			// getClassHintNumber with 1 and 2, cookbook uses getSchoolHintNumber with 8 and the
			// school scid, and the class button uses getClassHintNumber with 128. For example,
			// getClassHintNumber(2, cid) returning 3 shows "3" over the notice button. A
			// JSONException leaves count at 0, which hides that badge.
			for (int i = 1; i < 5; i++) {
				count = 0;
				try {
					switch (i) {
					case 1:
						count = MyApplication.mDataSyncManager.getClassHintNumber(1, MyApplication.currentClass.getInt("cid"));
						break;
					case 2:
						count = MyApplication.mDataSyncManager.getClassHintNumber(2, MyApplication.currentClass.getInt("cid"));
						break;
					case 3:
						count = MyApplication.mDataSyncManager.getSchoolHintNumber(8, MyApplication.currentSchool != null ? MyApplication.currentSchool.getInt("scid") : 0);
						break;
					case 4:
						count = MyApplication.mDataSyncManager.getClassHintNumber(128, MyApplication.currentClass.getInt("cid"));
						break;
					}
				} catch (JSONException e) {}
				if (count != 0) {
					badgeViews[i].show();
					badgeViews[i].setText(String.valueOf(count));
				} else {
					badgeViews[i].hide();
				}
			}
		}
		
	}
	
	/**
	 * Offered when the class list is still empty after a reload. The positive label is
	 * add_class_now for ROLE 4, get_it for ROLE 8 and join_class_now for any other role. On the
	 * positive button, ROLE 4 opens ClassEditActivity with mode 0 and ROLE 16 opens
	 * SearchKindergartenActivity. Other roles only dismiss the dialog.
	 */
	private void classEmptyAction() {
		AlertDialog myDialog = new AlertDialog.Builder(this.getParent())
		.setTitle(getString(R.string.have_no_class_hint))
		.setPositiveButton(MyApplication.ROLE == 4 ? R.string.add_class_now : MyApplication.ROLE == 8 ? R.string.get_it : R.string.join_class_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (MyApplication.ROLE == 4) {
					Intent intent = new Intent(TeacherHomeActivity.this, ClassEditActivity.class);
					intent.putExtra("mode", 0);
					startActivity(intent);
				} else if (MyApplication.ROLE == 16) {
					Intent intent = new Intent(TeacherHomeActivity.this, SearchKindergartenActivity.class);
					startActivity(intent);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();
		myDialog.show();
	}
	
	/**
	 * onClick hands this callback to doGetClassList, so the click can be retried or turned into
	 * the empty-class dialog once the list request returns.
	 */
	private interface ReloadClassListener {
		public void OnComplete();
	}
}
