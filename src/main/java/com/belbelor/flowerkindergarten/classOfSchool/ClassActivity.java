package com.belbelor.flowerkindergarten.classOfSchool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.personal.SearchKindergartenActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.BadgeView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassActivity extends BaseActivity implements OnClickListener{
	private ProgressDialog mpDialog = null;
	private TextView title = null;
	private TextView hintView = null;
	private ImageButton switchClass = null;
	private JSONArray classArray = null;
	private BroadcastReceiver msgReceiver = null;
	BadgeView badgeViews[] = new BadgeView[6];
	BadgeView titleBadgeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_class);

		mpDialog = new ProgressDialog(getParent());
	    mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    mpDialog.setMessage("Loading");
	    mpDialog.setIndeterminate(false);
	    mpDialog.setCancelable(false);

	    findViewById(R.id.class_layout_group).setOnClickListener(this);
	    findViewById(R.id.class_layout_photo).setOnClickListener(this);
	    findViewById(R.id.class_layout_notice).setOnClickListener(this);
	    findViewById(R.id.class_layout_form).setOnClickListener(this);
	    findViewById(R.id.class_layout_cookbook).setOnClickListener(this);
	    findViewById(R.id.class_layout_member).setOnClickListener(this);
	    badgeViews[0] = new BadgeView(this, findViewById(R.id.class_group));
	    badgeViews[1] = new BadgeView(this, findViewById(R.id.class_photo));
	    badgeViews[2] = new BadgeView(this, findViewById(R.id.class_notice));
	    badgeViews[3] = new BadgeView(this, findViewById(R.id.class_course));
	    badgeViews[4] = new BadgeView(this, findViewById(R.id.class_cook));
	    badgeViews[5] = new BadgeView(this, findViewById(R.id.class_member));
	    title = (TextView)findViewById(R.id.title);
	    hintView = (TextView)findViewById(R.id.hint_text);
	    switchClass = (ImageButton)findViewById(R.id.switch_class);
	    titleBadgeView = new BadgeView(this, switchClass);
	    titleBadgeView.setBadgePosition(2);
	    titleBadgeView.setBadgeBackgroundColor(0xffff0000);
	    titleBadgeView.setTextColor(0xffffffff);
	    titleBadgeView.setTextSize(8);
	    titleBadgeView.setBadgeMargin(5);
	    titleBadgeView.hide();

	    for(int i = 0; i < 6; i++){
	    	badgeViews[i].setBadgePosition(2);
	    	badgeViews[i].setBadgeBackgroundColor(0xffff0000);
	    	badgeViews[i].setTextColor(0xffffffff);
	    	badgeViews[i].setTextSize(14);
	    	badgeViews[i].setBadgeMargin(0);
	    }

	    if(MyApplication.ROLE == 16){
			switchClass.setVisibility(View.GONE);
			switchClass.setImageResource(R.drawable.header_add);
			switchClass.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	    			if (classArray == null || classArray.length() == 0) {
	                    Intent intent = new Intent(ClassActivity.this, SearchKindergartenActivity.class);
	                    startActivity(intent);
	    			}
	    		}

	    	});

		}
		else{
			switchClass.setVisibility(View.GONE);
			switchClass.setImageResource(R.drawable.other);
			switchClass.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	    			if (classArray != null && classArray.length() != 0){
	    				String[] groups = null;
						try {
							groups = new String[classArray.length()];
							for(int i = 0; i < classArray.length(); i++)
								groups[i] = classArray.getJSONObject(i).getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}

			    			final AlertDialog myDialog = new AlertDialog.Builder(getParent()).
	        				 setTitle(getString(R.string.choose_class_hint)).
	                 setItems(groups, new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int which) {
		                	  dialog.dismiss();
		                	  try {
		                		  doChangeClass(classArray.getJSONObject(which).getInt("cid"));
  							} catch (JSONException e) {
  								e.printStackTrace();
  							}
		                  }
					    	  }).create();
	    			myDialog.setCanceledOnTouchOutside(true);
					myDialog.setCancelable(true);
	    			myDialog.show();
	    		}
	    		else{
	                Intent intent = new Intent(ClassActivity.this, LeaderClassManagerActivity.class);
	                startActivity(intent);
	    		}
	    	}
		});

		}

        msgReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		String notificationType = intent.getStringExtra("notificationType");
        		if(notificationType != null && notificationType.equalsIgnoreCase("refresh_hint")){
        			refreshHintData();
        		}
        	}
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".RECEIVER");
        registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}

	@Override
    protected void onResume() {
        super.onResume();

        refreshHintData();

        if(MyApplication.reloadClassInfo){
    		mpDialog.show();
        	if(MyApplication.ROLE == 16){
        		doChildClassInformation(null);
    		}
        	else{
        		doGetClassList(null);
        	}
        	MyApplication.reloadClassInfo = false;
        }

        if(MyApplication.ROLE != 16)
        	showTitleHintData();
    }

	@Override
	public void onClick(final View v) {
		try {
			if(MyApplication.ROLE == 16 &&
				MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") != 1){
				AlertDialog myDialog = new AlertDialog.Builder(getParent()).
						 setTitle(getString(R.string.have_no_class_role_hint)).
		                 setNegativeButton(R.string.get_it, new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int which) {
		                	  dialog.dismiss();
		                  }
					    	  }).create();
					myDialog.show();
				return;
			}

			if (((v.getId() == R.id.class_layout_cookbook) && MyApplication.ROLE != 16) ||
					(classArray != null && classArray.length() != 0)) {
				switch (v.getId()) {
					case R.id.class_layout_group:
						if(classArray.length() == 1) {
		                    Intent intent = new Intent(this, MessageListActivity.class);
		    		        intent.putExtra("messageToType", MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
		                    startActivity(intent);
						}
						else{
		                    Intent intent = new Intent(this, ClassListActivity.class);
		    		        intent.putExtra("type", 1);
		    		        intent.putExtra("title", "班级群");
		    		        intent.putExtra("classArray", classArray.toString());
		                    startActivity(intent);
						}
						break;
					case R.id.class_layout_photo:
						if(classArray.length() == 1){
		                    Intent intent = new Intent(this, ClassPhotoActivity.class);
		                    startActivity(intent);
						}
						else{
		                    Intent intent = new Intent(this, ClassListActivity.class);
		    		        intent.putExtra("type", 2);
		    		        intent.putExtra("title", "班级相册");
		    		        intent.putExtra("classArray", classArray.toString());
		                    startActivity(intent);
						}
						break;
					case R.id.class_layout_notice:
						if(classArray.length() == 1){
		                    Intent intent = new Intent(this, ClassNoticeActivity.class);
		                    intent.putExtra("isSchool", false);
		                    startActivity(intent);
						}
						else{
		                    Intent intent = new Intent(this, ClassListActivity.class);
		    		        intent.putExtra("type", 3);
		    		        intent.putExtra("title", "公告栏");
		    		        intent.putExtra("classArray", classArray.toString());
		                    startActivity(intent);
						}
						break;
					case R.id.class_layout_form:
						if(classArray.length() == 1){
						 	Intent intent = new Intent(this, LessonActivity.class);
		                	startActivity(intent);
						}
						else{
		                    Intent intent = new Intent(this, ClassListActivity.class);
		    		        intent.putExtra("type", 4);
		    		        intent.putExtra("title", "课程表");
		    		        intent.putExtra("classArray", classArray.toString());
		                    startActivity(intent);
						}
						break;
					case R.id.class_layout_cookbook: {
	                    Intent intent = new Intent(this, MealActivity.class);
	                    startActivity(intent);
						break;
					}
					case R.id.class_layout_member:
						if(classArray.length() == 1){
							Intent intent;
							if(MyApplication.ROLE != 16){
								intent = new Intent(this, TeacherClassManagerActivity.class);
					        }
							else{
		                        intent = new Intent(this, ClassMemberActivity.class);
					        }
		                    startActivity(intent);
						}
						else{
		                    Intent intent = new Intent(this, ClassListActivity.class);
		    		        intent.putExtra("type", 6);
		    		        intent.putExtra("title", "班级成员");
		    		        intent.putExtra("classArray", classArray.toString());
		                    startActivity(intent);
						}
						break;
					default:
						break;
				}
			} else {
				ReloadClassListener listener = new ReloadClassListener(){
					@Override
					public void OnComplete() {
						if (classArray != null && classArray.length() != 0)
							onClick(v);
						else
							classEmptyAction();
					}
				};
				if(MyApplication.ROLE == 16){
					doChildClassInformation(listener);
				}
				else
			    	doGetClassList(listener);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void refreshHintData(){
		int number = MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, 0);
		if(number != 0){
			badgeViews[0].show();
			badgeViews[0].setText(String.valueOf(number));
		} else {
			badgeViews[0].hide();
		}

	    for(int i = 1; i < 6; i++){
	    	number = 0;
	    	try {
				int type = i == 5 && MyApplication.ROLE != 16 ? 1 << 7 : new Double(Math.pow(2, i - 1)).intValue();
				if(type == 1 << 3)
			    	number = MyApplication.mDataSyncManager.getSchoolHintNumber(type, MyApplication.currentSchool != null ? MyApplication.currentSchool.getInt("scid") : 0);
				else
					number = MyApplication.mDataSyncManager.getClassHintNumber(type, 0);
			} catch (JSONException e) {}

			if(number != 0){
				badgeViews[i].show();
				badgeViews[i].setText(String.valueOf(number));
			} else {
				badgeViews[i].hide();
			}
	    }
    }

	private void doChildClassInformation(final ReloadClassListener listener){
		RequestParams requestPrarams = new RequestParams();
		requestPrarams.put("token", MyApplication.token);
		requestPrarams.put("deviceId", MyApplication.DEVICEID);

		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CHILD_SCHOOL_CLASS_INFORMATION, requestPrarams, new AsyncHttpResponseHandler() {
			@SuppressLint("DefaultLocale")
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
	        	if(statusCode == 200){
		        	JSONObject joRespon = API.stringToJSONObject(new String(responseBody));
		        	try {
			        	if (API.dueWithResponse(ClassActivity.this, joRespon)) {
			                if (joRespon.getString("message").equals("success")) {
			                	classArray = new JSONArray();
		                		MyApplication.currentClass = joRespon.getJSONObject("data").getJSONObject("clasx");
			                	title.setText(MyApplication.currentClass.getString("name"));
			                	classArray.put(MyApplication.currentClass);
			                }
			            } else {
			            	ToastShow(joRespon.getString("message"));
			            }
		        	} catch (Exception e) {
		        		MyApplication.currentClass = null;
						e.printStackTrace();
					}
		        	refreshHintData();
		        	if(listener != null)
				    	listener.OnComplete();
	        	}
	        }

			@Override
	        public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}
	    });
	}

	public void doTeacherClassInformation(final ReloadClassListener listener){
		RequestParams requestPrarams = new RequestParams();
		requestPrarams.put("token", MyApplication.token);
		requestPrarams.put("deviceId", MyApplication.DEVICEID);

		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CLASS_INFORMATION, requestPrarams, new AsyncHttpResponseHandler() {
	      	@Override
	          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
	        	if(statusCode == 200){
		        	JSONObject joRespon = API.stringToJSONObject(new String(responseBody));
		        	try {
			        	if (API.dueWithResponse(ClassActivity.this, joRespon)) {
			                if (joRespon.getString("message").equals("success")) {
			                	MyApplication.currentClass = joRespon.getJSONObject("data");
			                	refreshHintData();
			                	if(listener != null)
			                		listener.OnComplete();
			                }
			                else
			                	ToastShow(joRespon.getString("message"));
			            }
			            else
			            	ToastShow(joRespon.getString("message"));
		        	} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        }

			@Override
	        public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}
	    });
	}

	public void doGetClassList(final ReloadClassListener listener){
		mpDialog.show();
		RequestParams requestPrarams = new RequestParams();
		requestPrarams.put("token", MyApplication.token);
		requestPrarams.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_CLASS, requestPrarams, new AsyncHttpResponseHandler() {
			@SuppressLint("DefaultLocale")
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
	        	if(statusCode == 200){
		        	JSONObject joRespon = API.stringToJSONObject(new String(responseBody));
		        	try {
			        	if (API.dueWithResponse(ClassActivity.this, joRespon)) {
			                if (joRespon.getString("message").equals("success")) {
			                	classArray = joRespon.getJSONArray("data");
			                	showTitleHintData();
			                	title.setText(String.format("我的班级(%d)", classArray != null ? classArray.length() : 0));
			                }
			            } else {
			            	ToastShow(joRespon.getString("message"));
			            }
		        	} catch (Exception e) {
						e.printStackTrace();
					}
		        	if(listener != null && (classArray == null || classArray.length() == 0))
				    	listener.OnComplete();
	        	}

				if (classArray != null && classArray.length() != 0)
					doTeacherClassInformation(listener);
	        }

			@Override
	        public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}
	    });
	}

	private void classEmptyAction(){
		AlertDialog myDialog = new AlertDialog.Builder(getParent()).
				 setTitle(getString(R.string.have_no_class_hint)).
                 setPositiveButton(MyApplication.ROLE == 4 ? R.string.add_class_now :
                	 (MyApplication.ROLE == 8 ? R.string.get_it : R.string.join_class_now),
                	new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		dialog.dismiss();
                		if(MyApplication.ROLE == 4) {
                			Intent intent = new Intent(ClassActivity.this, LeaderClassManagerActivity.class);
                			startActivity(intent);
                		}
                		else if(MyApplication.ROLE == 16){
                			Intent intent = new Intent(ClassActivity.this, SearchKindergartenActivity.class);
                			startActivity(intent);
                		}
                	}
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		dialog.dismiss();
                	}
                }).create();
		myDialog.show();
	}

	public void doChangeClass(int cid){
		RequestParams requestPrarams = new RequestParams();
		requestPrarams.put("token", MyApplication.token);
		requestPrarams.put("deviceId", MyApplication.DEVICEID);
		requestPrarams.put("cid", cid);

		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CHANGE_CLASS, requestPrarams, new AsyncHttpResponseHandler() {
	      	@Override
	          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
	        	if(statusCode == 200){
		        	JSONObject joRespon = API.stringToJSONObject(new String(responseBody));
		        	try {
		        		if (API.dueWithResponse(ClassActivity.this, joRespon)) {
			                if (joRespon.getString("message").equals("success")) {
			                	doTeacherClassInformation(null);
			                	showTitleHintData();
			                }
			                else
			                	ToastShow(joRespon.getString("message"));
			            }
			            else
			            	ToastShow(joRespon.getString("message"));
		        	} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        }

			@Override
	        public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}
	    });
	}

	private void showTitleHintData(){
		if(classArray != null){
			int totalNumber = MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, 0);
		    for(int i = 1; i < 6; i++){
		    	try {
					int type = new Double(Math.pow(2, i - 1)).intValue();
					totalNumber += type == 1 << 3 ? MyApplication.mDataSyncManager.getSchoolHintNumber(type, MyApplication.currentSchool != null ? MyApplication.currentSchool.getInt("scid") : 0) :
						MyApplication.mDataSyncManager.getClassHintNumber(type, 0);
				} catch (JSONException e) {}
		    }

			hintView.setVisibility(switchClass.getVisibility() == View.VISIBLE && totalNumber > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	public void back(View v){
		finish();
	}

	private interface ReloadClassListener{
		public void OnComplete();
	}
}
