/*
 * Lets a kindergarten leader manage staff and classes on one screen with two expandable lists,
 * switched by two radio buttons: a member list (leaders in group 0, teachers in group 1) and a
 * class list (each class a group, its assigned teachers as children). Every server call posts the
 * session token and device id with AsyncHttpClient, shows the shared spinner, checks the reply
 * with API.dueWithResponse and a "success" message, then stores the data in the activity's JSON
 * fields. The two adapters read those same fields, so a refresh means replacing a field, calling
 * notifyDataSetChanged and re-expanding every group. Class teachers can only be fetched after the
 * class list, because their request needs the class ids. The static reload flags in MyApplication
 * decide what onResume refetches.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.SegmentedGroup;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderClassManagerActivity extends BaseActivity implements AdapterView.OnItemLongClickListener
{
	/**
	 * One spinner shared by every request: each request shows it, and both the success and failure
	 * callbacks cancel it. It is set not cancelable, so the user cannot dismiss it by hand.
	 */
	private ProgressDialog mpDialog;
	/**
	 * Stays null until the first class list succeeds. While it is null, ClassListAdapter reports
	 * zero groups.
	 */
	private JSONArray classArray = null;
	/**
	 * Grade objects with "cgid" and "cgName", replaced on each grade-list success. While it is
	 * empty, the add button only shows an error toast.
	 */
	private JSONArray gradeArray = new JSONArray();
	/**
	 * Replaced from the "4" key of the staff response and shown as group 0 of the member list.
	 */
	private JSONArray leaderArray = new JSONArray();
	/**
	 * Replaced from the "8" key of the staff response and shown as group 1 of the member list.
	 */
	private JSONArray teacherArray = new JSONArray();
	/**
	 * Maps a grade's cgid, as a string key, to its name. It is filled from gradeArray and read for
	 * class rows and for ClassEditActivity extras.
	 */
	private JSONObject gradeList = new JSONObject();
	/**
	 * Maps a class cid, as a string key, to the JSONArray of teachers assigned to that class.
	 */
	private JSONObject teacherList = new JSONObject();
	private SegmentedGroup segmentedGroup = null;
	private RadioButton classRadioButton = null;
	private RadioButton teacherRadioButton = null;
	private ExpandableListView memberListView = null;
	private MemberListAdapter memberAdapter = null;
	private ExpandableListView classListView = null;
	private ClassListAdapter classAdapter = null;
	private int MODE_MEMBER = 1;
	private int MODE_CLASS = 2;
	/**
	 * Chooses which list is visible, which refresh callbacks redraw their list, and which branch
	 * onItemLongClick takes. It starts in member mode, matching the visibility set at the end of
	 * onCreate.
	 */
	private int showMode = MODE_MEMBER;
	/**
	 * Keeps doGetClassList from starting a second request while one is in flight. Both callbacks
	 * clear it.
	 */
	private boolean isReloadingClass = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_manager_leader);
		
		mpDialog= new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		segmentedGroup = (SegmentedGroup)findViewById(R.id.class_member_segment);
		classRadioButton = (RadioButton)findViewById(R.id.class_radio);
		teacherRadioButton = (RadioButton)findViewById(R.id.teacher_radio);
		segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);
		
		classListView = (ExpandableListView)findViewById(R.id.classListView);
		classAdapter = new ClassListAdapter(this);
		classListView.setAdapter(classAdapter);
		
		memberListView = (ExpandableListView)findViewById(R.id.memberlistView);
		memberAdapter = new MemberListAdapter(this);
		memberListView.setAdapter(memberAdapter);
		
		// Switches to class mode. The adapter is notified before expanding so that getGroupCount
		// reflects the current classArray. The add button exists only in this mode.
		classRadioButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showMode = MODE_CLASS;
				memberListView.setVisibility(View.GONE);
				classListView.setVisibility(View.VISIBLE);
				classAdapter.notifyDataSetChanged();
				// Groups are expanded in code because the group-click listener below swallows
				// taps, so a class group can never be expanded or collapsed by the user.
				for(int i = 0; i < classAdapter.getGroupCount(); ++i)
					classListView.expandGroup(i);
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			}
		});
		
		// Switches back to member mode and hides the class add button, since staff are added
		// through each group's own add button.
		teacherRadioButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMode = MODE_MEMBER;
				memberListView.setVisibility(View.VISIBLE);
				classListView.setVisibility(View.GONE);
				memberAdapter.notifyDataSetChanged();
				for(int i = 0; i < memberAdapter.getGroupCount(); ++i)
					memberListView.expandGroup(i);
				
				findViewById(R.id.add).setVisibility(View.GONE);
			}
		});
		
		// Adding a class takes two dialogs: first a grade is picked from gradeArray, then the
		// class name is typed. The create request goes out only after both steps.
		findViewById(R.id.add).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (gradeArray.length() == 0)
				{
					ToastShow(getString(R.string.get_garden_list_error));

				} else
				{
					// Labels follow gradeArray's order, so the dialog's `which` index maps
					// straight back into gradeArray. An entry missing "cgName" leaves a null
					// label.
					String[] groups = new String[gradeArray.length()];
					for(int i = 0; i < gradeArray.length(); ++i)
					{
						try
						{
							groups[i] = gradeArray.getJSONObject(i).getString("cgName");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					AlertDialog myDialog = new AlertDialog.Builder(LeaderClassManagerActivity.this)
					.setTitle(getString(R.string.choose_graden))
					.setItems(groups, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							try
							{
								
								final String gradeName = gradeArray.getJSONObject(which).getString("cgName");
								final int gradeId = gradeArray.getJSONObject(which).getInt("cgid");
								
								View dialogView = LayoutInflater.from(LeaderClassManagerActivity.this).inflate(R.layout.dialog_edit_one, null);

								AlertDialog myDialog = new AlertDialog.Builder(LeaderClassManagerActivity.this)
								.setTitle(String.format("%s (%s)", getString(R.string.class_name), gradeName))
								.setView(dialogView)
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										// The keyboard is hidden through the edit field's window
										// token before the dialog goes away.
										EditText titleEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
										
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										
										dialog.dismiss();
									}
								})
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										EditText titleEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										
										String className = titleEditText.getText().toString();
										
										// An empty name sends no request.
										if (className.length() > 0)
										{
											dialog.dismiss();
											
											doCreateClass(gradeId, className);
										}
									}
								})
								.create();

								// Clearing these window flags lets the EditText inside the
								// AlertDialog take focus. SOFT_INPUT_STATE_VISIBLE then opens the
								// keyboard as soon as the dialog shows.
								myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
										| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
								myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

								myDialog.show();

							} catch (JSONException e)
							{
							}
							
							
						}
					}).create();
					myDialog.show();	
				}
			}
		});
		
		// Starts hidden, because showMode begins as MODE_MEMBER.
		findViewById(R.id.add).setVisibility(showMode == MODE_CLASS ? View.VISIBLE : View.GONE);
		
		// Returning true consumes every group click, so class groups cannot be collapsed by
		// tapping them.
		classListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		
		// Both lists share one long-click handler, and it branches on showMode.
		classListView.setOnItemLongClickListener(this);
		memberListView.setOnItemLongClickListener(this);
		
		// A single empty-state view serves both lists. It is added to the class list's parent, and
		// each list shows it whenever its adapter is empty.
		final TextView emptyView = new TextView(this);
		
		emptyView.setTextSize(20);
		emptyView.setTextColor(this.getResources().getColor(R.color.light_grey));
		emptyView.setText(this.getString(R.string.empty_class_list_normal));
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setVisibility(View.GONE);
		emptyView.setGravity(Gravity.CENTER);
		// half of the screen height
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iDisplayHeight = dm.heightPixels;
		
		emptyView.setHeight(iDisplayHeight / 2);
			
		((ViewGroup)classListView.getParent()).addView(emptyView);
		classListView.setEmptyView(emptyView);
		memberListView.setEmptyView(emptyView);
		
		memberListView.setVisibility(View.VISIBLE);
		classListView.setVisibility(View.GONE);
		
		// Raising both flags makes onResume, which always follows onCreate, load the class list.
		// onCreate itself never calls doGetClassList.
		MyApplication.reloadClassList = true;
		MyApplication.reloadTeacherList = true;
		
		// The grade list feeds the add-class dialog and the grade label on each class row.
		doGetGradeList();
		doGetKindergartenTeacherAndLeaderList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Because the flags live on MyApplication, anything that sets them to true causes a
		// refetch the next time this screen resumes. Only the success handlers clear them.
		if (MyApplication.reloadClassList)
			doGetClassList();
		
		if (MyApplication.reloadTeacherList)
			doGetKindergartenTeacherAndLeaderList();
	}
	
	@Override
	public void onBackPressed()
	{
		// System back goes through back(), so it behaves exactly like the on-screen back button.
		back(null);
	}

	// Button handler
	
	public void back(View v)
	{
		finish();
	}
	
	/**
	 * The id is decoded as a packed position. That works here because getGroupId returns the group
	 * position, and the member adapter's getChildId returns the child position, which is the same
	 * layout BaseExpandableListAdapter uses for combined ids.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		AlertDialog alertDialog;
    	
    	if (showMode == MODE_CLASS)
    	{
    		// In class mode only class group rows can be deleted. Long presses on teacher children
    		// are ignored.
    		if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        	{
        		final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
    			
    			alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warning)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        
                    	try
						{
                        	// The class in MyApplication.currentClass, matched by cid, is refused
                        	// with a toast instead of being deleted.
                        	if (MyApplication.currentClass != null && 
                            		MyApplication.currentClass.getInt("cid") == classArray.getJSONObject(groupPosition).getInt("cid"))
                        		ToastShow(getString(R.string.can_not_delete_current_class));
                        	else
                        		doDeleteClass(classArray.getJSONObject(groupPosition).getInt("cid"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                })
                .create();

    			try
				{
    				// The dialog is titled with the class name. If "name" is missing, the
    				// JSONException stops the dialog from showing at all.
    				alertDialog.setTitle(String.format(getString(R.string.delete_class_hint), classArray.getJSONObject(groupPosition).getString("name")));
					alertDialog.show();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
        	 }
    	} else
    	{
    		// In member mode only person rows respond. The two group headers do nothing.
    		if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        	{
        		final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
        		final int childPosition = ExpandableListView.getPackedPositionChild(id);
        		JSONObject memberObj = (JSONObject)memberAdapter.getChild(groupPosition, childPosition);
        		if (memberObj != null)
        		{
        			alertDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.warning)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            
                            // The member is looked up again at confirm time because a refresh may
                            // have replaced leaderArray or teacherArray while the dialog was open.
                            // A null result shows the ban_delete toast.
                            JSONObject memberObj = (JSONObject)memberAdapter.getChild(groupPosition, childPosition);
                    		if (memberObj != null)
            				{
                    			try
								{
									doDeleteLeaderOrTeacher(memberObj.getInt("uid"), groupPosition);
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
            				} else
            					ToastShow(getString(R.string.ban_delete));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        			try
					{
        				alertDialog.setTitle(String.format(getString(R.string.delete_member_hint), memberObj.getString("name")));
    					alertDialog.show();
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
        		}
        	}
    	}
    	
		// Returning false leaves the long press unconsumed by this listener.
		return false;
	}
	
	
	/**
	 * Only uid is sent to the server. On success both the staff list and every class's teacher
	 * list are reloaded, since the removed person may appear in both.
	 */
	public void doDeleteLeaderOrTeacher(int uid, final int type)
	{
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("uid", uid);
		
		mpDialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(API.ROOT_URL + API.DISMISS_TEACHER_OR_LEADER, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				mpDialog.cancel();

				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					
					try
					{
						if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{
								doGetKindergartenTeacherAndLeaderList();
								
								// Rebuilds the id list from the current classArray. For example,
								// classes with cid 3 and 7 give {3, 7}, which
								// doGetClassTeacherList sends as cids[0]=3 and cids[1]=7.
								int[] classIds = new int[classArray.length()];
								for(int i = 0; i < classArray.length(); ++i)
									classIds[i] = classArray.getJSONObject(i).getInt("cid");
								doGetClassTeacherList(classIds);
							} else
								ToastShow(getString(R.string.delete_failed));
						} else
						{
							ToastShow(obj.getString("message"));
						}
					

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	/**
	 * Stops a class by cid. On success it raises the reload flags, refetches the class list, and
	 * deletes the local chat record tied to that class's parents.
	 */
	public void doDeleteClass(final int cid)
	{
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cid", cid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(API.ROOT_URL + API.STOP_CLASS, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				mpDialog.cancel();

				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					
					try
					{
						if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{
								
								// Both flags are raised, but doGetClassList clears only
								// reloadClassList when it succeeds.
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadClassList = true;
								
								doGetClassList();
								
								// The local chat is found by class id together with the parents
								// message type, and removed only if it exists.
								JSONObject chatObj = MyApplication.mDbManager.findChat(cid, MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
								if (chatObj != null)
								{
									MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
								}

							}
							else {
								ToastShow(obj.getString("message"));
							}
						} else
						{
							ToastShow(obj.getString("message"));
						}
					

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	/**
	 * Creates a teacher with role 8, the same key the staff list response uses for teachers. A
	 * missing "mobile" or "name" throws before the request is posted.
	 */
	public void doCreateTeacher(final JSONObject teacherObj)
	{
		try
		{
			mpDialog.show();
			
			RequestParams params = new RequestParams();
			
			params.put("token", MyApplication.token);
			params.put("deviceId", MyApplication.DEVICEID);
			params.put("mobile", teacherObj.getString("mobile"));
			params.put("name", teacherObj.getString("name"));
			params.put("role", 8);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API.ROOT_URL + API.CREATE_TEACHER, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
				{
					mpDialog.cancel();
				}
				
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data)
				{
					mpDialog.cancel();

					if (stateCode == 200)
					{
						JSONObject obj = API.stringToJSONObject(new String(data));
						
						try
						{
							if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
							{
								if (obj.getString("message").equals("success"))
								{

									ToastShow(getString(R.string.create_success));
									
									doGetKindergartenTeacherAndLeaderList();
								
									HashMap<String, String> teacherMap = new HashMap<String, String>();
									
									// Records one analytics event per successful teacher creation,
									// with an empty attribute map.
									MobclickAgent.onEvent(LeaderClassManagerActivity.this, "TEACHER_COUNT", teacherMap);
									
								} else
								{
									ToastShow(obj.getString("message"));
								}
							} else
							{
								ToastShow(obj.getString("message"));
							}
						

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
				}
			});
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts to the same endpoint as doCreateTeacher, but with role 4 (leader) and a different
	 * analytics event.
	 */
	public void doCreateLeader(final JSONObject leaderObj)
	{
		try
		{
			mpDialog.show();
			
			RequestParams params = new RequestParams();
			
			params.put("token", MyApplication.token);
			params.put("deviceId", MyApplication.DEVICEID);
			params.put("mobile", leaderObj.getString("mobile"));
			params.put("name", leaderObj.getString("name"));
			params.put("role", 4);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API.ROOT_URL + API.CREATE_TEACHER, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
				{
					mpDialog.cancel();
				}
				
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data)
				{
					mpDialog.cancel();

					if (stateCode == 200)
					{
						JSONObject obj = API.stringToJSONObject(new String(data));
						
						try
						{
							if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
							{
								if (obj.getString("message").equals("success"))
								{

									ToastShow(getString(R.string.create_success));
									
									doGetKindergartenTeacherAndLeaderList();
								
									HashMap<String, String> leaderMap = new HashMap<String, String>();
									
									MobclickAgent.onEvent(LeaderClassManagerActivity.this, "LEADER_COUNT", leaderMap);
									
								} else
								{
									ToastShow(obj.getString("message"));
								}
							} else
							{
								ToastShow(obj.getString("message"));
							}
						

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
				}
			});
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On success it opens ClassEditActivity in mode 1 for the new class, using the cid the server
	 * returns under "data".
	 */
	public void doCreateClass(final int gradeId, final String className)
	{
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cgid", gradeId);
		params.put("name", className);

		mpDialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(API.ROOT_URL + API.CREATE_CLASS_FOR_KINDERGARTEN, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				mpDialog.cancel();

				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					
					try
					{
						if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadClassList = true;
								
								// go to edit class activity
								int cid = obj.getJSONObject("data").getInt("cid");
								
								Intent intent = new Intent(LeaderClassManagerActivity.this, ClassEditActivity.class);
								intent.putExtra("mode", 1);
								try
								{
									// gradeList keys are strings, so the int grade id is formatted
									// to match, e.g. 5 becomes "5". If the lookup throws, the
									// classId and className extras are skipped too, but the
									// activity still starts.
									intent.putExtra("gradeName", gradeList.getString(String.format("%d", gradeId)));
									intent.putExtra("classId", cid);
									intent.putExtra("className", className);
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
								
								startActivity(intent);
							} else
							{
								ToastShow(obj.getString("message"));
							}
						} else
						{
							ToastShow(obj.getString("message"));
						}
					

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	/**
	 * Loads the kindergarten's leaders and teachers. A reply that is accepted but whose message is
	 * not "success" is ignored without a toast.
	 */
	public void doGetKindergartenTeacherAndLeaderList()
	{
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		mpDialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(API.ROOT_URL + API.KINDERGARTEN_TEACHER_DIRECTOR, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				mpDialog.cancel();

				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					
					try
					{
						if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{

								// 4: leader 8: teacher
								if (obj.getJSONObject("data").has(String.valueOf(8)))
									teacherArray = obj.getJSONObject("data").getJSONArray(String.valueOf(8));
								
								if (obj.getJSONObject("data").has(String.valueOf(4)))
									leaderArray = obj.getJSONObject("data").getJSONArray(String.valueOf(4));

								MyApplication.reloadTeacherList = false;
								
									
								// In class mode the member list is not redrawn now. The teacher
								// radio button notifies it when the user switches back.
								if (showMode == MODE_MEMBER)
								{

									// refresh current list
									memberAdapter.notifyDataSetChanged();
	
									for (int i = 0; i < memberAdapter.getGroupCount(); ++i)
										memberListView.expandGroup(i);
								
								}

							} 
						} else
						{
							ToastShow(obj.getString("message"));
						}
					

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	/**
	 * The class list is only stored here. The class adapter is redrawn once doGetClassTeacherList
	 * returns, so rows and their teachers appear together.
	 */
	public void doGetClassList()
	{
		if (isReloadingClass)
			return;
		
		isReloadingClass = true;
		
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(API.ROOT_URL + API.LIST_CLASS, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				isReloadingClass = false;
				
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				isReloadingClass = false;
				
				mpDialog.cancel();

				if (stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					
					try
					{
						if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
						{
							if (obj.getString("message").equals("success"))
							{
								// "data" is read as a string and parsed into an array through
								// API.stringToJSONArray.
								classArray = API.stringToJSONArray(obj.getString("data"));

								MyApplication.reloadClassList = false;

								int[] classIds = new int[classArray.length()];
								for(int i = 0; i < classArray.length(); ++i)
									classIds[i] = classArray.getJSONObject(i).getInt("cid");

								doGetClassTeacherList(classIds);
							} 
						} else
						{
							ToastShow(obj.getString("message"));
						}
					

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
/**
 * Grade names are added to gradeList but never removed, so a grade that vanishes from the server
 * keeps its old name. This call does not redraw the class list.
 */
public void doGetGradeList()
{
	RequestParams params = new RequestParams();
	
	params.put("token", MyApplication.token);
	params.put("deviceId", MyApplication.DEVICEID);

	mpDialog.show();
	
	AsyncHttpClient client = new AsyncHttpClient();
	
	
	client.post(API.ROOT_URL + API.GET_NOTICE_GRADE_LIST, params, new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
		{
			mpDialog.cancel();
		}
		
		@Override
		public void onSuccess(int stateCode, Header[] header, byte[] data)
		{
			mpDialog.cancel();

			if (stateCode == 200)
			{
				JSONObject obj = API.stringToJSONObject(new String(data));
				
				try
				{
					if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
					{
						if (obj.getString("message").equals("success"))
						{
							gradeArray = obj.getJSONArray("data");
						
							for(int i = 0; i < gradeArray.length(); ++i)
							{
								// Each grade is added in its own try, so one malformed entry does
								// not stop the rest from loading.
								try
								{
									gradeList.put(gradeArray.getJSONObject(i).getString("cgid"), gradeArray.getJSONObject(i).getString("cgName"));
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					} else
					{
						ToastShow(obj.getString("message"));
					}
				

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		}
	});
}

/**
 * Sends the ids in indexed form, cids[0], cids[1] and so on. With no classes, only token and
 * deviceId are sent. The reply replaces teacherList, keyed by cid string.
 */
public void doGetClassTeacherList(int[] classIds)
{
	RequestParams params = new RequestParams();
	
	params.put("token", MyApplication.token);
	params.put("deviceId", MyApplication.DEVICEID);
	for(int i = 0; i < classIds.length; ++i)
		params.put(String.format("cids[%d]", i), classIds[i]);
	
	mpDialog.show();
	
	AsyncHttpClient client = new AsyncHttpClient();
	
	client.post(API.ROOT_URL + API.CLASS_TEACHER_LIST, params, new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
		{
			mpDialog.cancel();
		}
		
		@Override
		public void onSuccess(int stateCode, Header[] header, byte[] data)
		{
			mpDialog.cancel();

			if (stateCode == 200)
			{
				JSONObject obj = API.stringToJSONObject(new String(data));
				
				try
				{
					if (API.dueWithResponse(LeaderClassManagerActivity.this, obj))
					{
						if (obj.getString("message").equals("success"))
						{
							teacherList = obj.getJSONObject("data");
							
							if (showMode == MODE_CLASS)
							{
								classAdapter.notifyDataSetChanged();
								for(int i = 0; i < classAdapter.getGroupCount(); ++i)
									classListView.expandGroup(i);
							}
						} 
					} else
					{
						ToastShow(obj.getString("message"));
					}
				

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		}
	});
}

	/**
	 * Handles the contacts picker opened from a member group's add dialog. A result that is not
	 * RESULT_OK, or has no data URI, is handed to super or dropped before any query runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (data == null)
			return;

		Uri contactData = data.getData();
		
		if (contactData == null)
			return;
		
		Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				// HAS_PHONE_NUMBER is read as a string, and only "1" goes on to the phone lookup.
				// Any other value shows contact_error.
				if (hasPhone.equalsIgnoreCase("1"))
				{
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

					if (phones != null)
					{
						// Every phone row of the picked contact sends its own create request. A
						// contact with two numbers therefore produces two leaders or two teachers.
						while (phones.moveToNext())
						{
							// The number is normalised by API.formatPhoneNumber. A row with an
							// empty name or an empty number shows a toast and is skipped.
							String phoneNumber = API.formatPhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
							String nickName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							
							if (nickName.length() > 0 && phoneNumber.length() > 0)
							{
								try {
									JSONObject memberObj = new JSONObject();
									memberObj.put("name", nickName);
									memberObj.put("mobile", phoneNumber);

									// request code is the group index: 0 = leader, otherwise teacher
									if (requestCode == 0)
										doCreateLeader(memberObj);
									else
										doCreateTeacher(memberObj);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else
								ToastShow(getString(R.string.contact_error));
						}


						// Closing the cursor
						phones.close();
					}
				} else
					ToastShow(getString(R.string.contact_error));
			} 

			// The contact cursor is closed whether or not moveToFirst found a row.
			cursor.close();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
		
	/**
	 * Member list with exactly two groups: 0 is leaders and 1 is teachers. Group objects are the
	 * arrays themselves, and children are the person objects inside them.
	 */
	private class MemberListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		public MemberListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Example: 2 leaders and 5 teachers give child counts of 2 for group 0 and 5 for group
			// 1.
			return (groupPosition == 0 ? (leaderArray == null ? 0 : leaderArray.length()) :
				(teacherArray == null ? 0 : teacherArray.length()));
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return (groupPosition == 0 ? leaderArray : teacherArray);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			JSONObject object = null;
			try
			{
			// An index past the end of the array throws a JSONException, which is caught, so
			// callers get null.
			object = groupPosition == 0 ? (leaderArray == null ? null : leaderArray.getJSONObject(childPosition)) :
				(teacherArray == null ? null : teacherArray.getJSONObject(childPosition));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return object;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group and child ids equal their positions. onItemLongClick depends on this to decode
			// its id argument.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Recycles rows through a GroupItem holder. The add button's listener is attached once, at
		 * inflation, and finds its group through the tag that is reset on every bind, so a
		 * recycled header still acts for the right group.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupItem groupItem;
			if (convertView == null) {
				groupItem = new GroupItem();
				convertView = mInflater.inflate(R.layout.adapter_leader_manager_group, null);

				groupItem.title = (TextView) convertView.findViewById(R.id.title);
				groupItem.add = (Button) convertView.findViewById(R.id.add);
				groupItem.add.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// The tag is the Integer group position set on each bind: 0 adds a leader
						// and 1 adds a teacher.
						final int index = Integer.valueOf(v.getTag().toString());
						
						CharSequence[] items = {getResources().getString(R.string.address_list),
								getResources().getString(R.string.address_input)};

						AlertDialog.Builder builder= new AlertDialog.Builder(LeaderClassManagerActivity.this);

						builder.setTitle(index == 0 ? R.string.add_leader : R.string.add_teacher);

						builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Item 0 opens the system contacts picker, with the group index as
								// the request code. Any other item opens a manual name and phone
								// dialog, whose layout depends on the group.
								if (which == 0)
								{
									Intent i = new Intent();

									i.setAction(Intent.ACTION_PICK);
									i.setData(ContactsContract.Contacts.CONTENT_URI);
									startActivityForResult(i, index);
								} else
								{
									
									View dialogView = LayoutInflater.from(LeaderClassManagerActivity.this).inflate(index == 0 ? R.layout.dialog_add_leader : R.layout.dialog_add_teacher, null);

									AlertDialog myDialog = new AlertDialog.Builder(LeaderClassManagerActivity.this)
									.setTitle(getString(index == 0 ? R.string.add_leader : R.string.add_teacher))
									.setView(dialogView)
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											EditText titleEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.title);
											EditText phoneEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.phone);
											
											InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											
											dialog.dismiss();
										}
									})
									.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											EditText titleEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.title);
											String title = titleEditText.getText().toString();
											
											EditText phoneEditText = (EditText)((AlertDialog) dialog).getWindow().findViewById(R.id.phone);
											String phone = phoneEditText.getText().toString();
											
											InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											
											
											// Nothing is sent unless both name and phone are
											// non-empty.
											if (title.length() > 0 && phone.length() > 0)
											{
												try
												{
													JSONObject memberObj = new JSONObject();
													memberObj.put("name", title);
													memberObj.put("mobile", phone);
													
													if (index == 0)
														doCreateLeader(memberObj);
													else
														doCreateTeacher(memberObj);
													
													dialog.dismiss();
												} catch (JSONException e)
												{
													e.printStackTrace();
												}
												
											}
										}
									})
									.create();

									myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
									myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

									myDialog.show();
								}
								
							}
						});

						// This chooser can be dismissed with back or by touching outside it.
						Dialog dlg = builder.create();
						dlg.setCanceledOnTouchOutside(true);
						dlg.setCancelable(true);
						dlg.show();

					}
				});
				convertView.setTag(groupItem);

			} else {
				groupItem = (GroupItem) convertView.getTag();
			}
		
			groupItem.add.setTag(Integer.valueOf(groupPosition));
			groupItem.title.setText(groupPosition == 0 ? R.string.leader_manage : R.string.teacher_manager);

			return convertView;
			
		}

		/**
		 * Child rows use an InnerItem holder and fill name, phone and avatar from the person
		 * object. A null object leaves the row's views as they were.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			InnerItem innerItem;
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_leader_manager, null);

				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				innerItem.nameTextView = (TextView) convertView.findViewById(R.id.leader_name);
				innerItem.phoneTextView = (TextView) convertView.findViewById(R.id.leader_phone);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}

			JSONObject obj = (JSONObject) getChild(groupPosition, childPosition);
			if (obj != null)
			{
				try
				{
					innerItem.icon.setImageUrl(obj.getString("avatar"), 
							R.drawable.avatar_default, 
							R.drawable.avatar_default,
							MyApplication.mLoginManager.getAvatarMaskImage());
					
					innerItem.nameTextView.setText(obj.getString("name"));
					innerItem.phoneTextView.setText(obj.getString("mobile"));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		public final class InnerItem {
			public SmartImageView icon;
			public TextView nameTextView;
			public TextView phoneTextView;
		}
		
		public final class GroupItem {
			public Button add;
			public TextView title;
		}
	}

	
	
	/**
	 * Class list adapter. Each group is one entry of classArray, and its children are the teachers
	 * stored in teacherList under that class's cid.
	 */
	private class ClassListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		public ClassListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			JSONObject jsonObject = null;
			
			try
			{
				// The cid is read as a string to match teacherList's keys: a class with cid 12
				// reads teacherList "12". A class with no such key yields null.
				String cid = classArray.getJSONObject(groupPosition).getString("cid");
				jsonObject = teacherList.getJSONArray(cid).getJSONObject(childPosition);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return jsonObject;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Every child id is 0. Class-mode long presses act only on group rows, so child ids
			// are never decoded.
			return 0;
		}

		@Override
		public int getChildrenCount(int position)
		{
			int length = 0;
			
			try
			{
				// A class missing from teacherList throws, which is caught, so its child count
				// stays 0.
				String cid = classArray.getJSONObject(position).getString("cid");
				length = teacherList.getJSONArray(cid).length();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return length;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent)
		{
			ChildItem childItem;
			if (convertView == null)
			{
				childItem = new ChildItem();
				convertView = mInflater.inflate(R.layout.adapter_class_manager_teacher, null);

				childItem.name = (TextView) convertView.findViewById(R.id.name);
				childItem.phone = (TextView) convertView.findViewById(R.id.phone);
				
				childItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(childItem);
			} else
				childItem = (ChildItem)convertView.getTag();

			JSONObject obj = (JSONObject) getChild(groupPosition, childPosition);
			if (obj != null)
			{
				try
				{
					childItem.name.setText(obj.getString("name"));
					childItem.phone.setText(obj.getString("mobile"));
					
					childItem.icon.setImageUrl(obj.getString("avatar"), 
							R.drawable.avatar_default, 
							R.drawable.avatar_default,
							MyApplication.mLoginManager.getAvatarMaskImage());
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			return convertView;
		}

		@Override
		public Object getGroup(int position) {
			Object object = null;
			try {
				// The Integer 0 is only returned when classArray is null. getGroupCount is 0 in
				// that case, so the list never asks for a group view then.
				object = classArray == null ? Integer.valueOf(0) : classArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
			return object;
		}

		@Override
		public int getGroupCount() {
			return classArray == null ? 0: classArray.length();
		}

		@Override
		public long getGroupId(int position) {
			return position;
		}

		/**
		 * Recycles rows through a GroupItem holder. The edit listener, attached once, opens
		 * ClassEditActivity in mode 1 for the class whose index is in its tag, passing the same
		 * extras used after creating a class.
		 */
		@Override
		public View getGroupView(final int position, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupItem groupItem;
			if (convertView == null) {
				groupItem = new GroupItem();
				convertView = mInflater.inflate(R.layout.adapter_class_manager_class, null);
				
				groupItem.name = (TextView) convertView.findViewById(R.id.class_name);
				groupItem.type = (TextView) convertView.findViewById(R.id.class_type);
				groupItem.edit = (TextView) convertView.findViewById(R.id.class_edit);
				
				groupItem.edit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						int index = Integer.valueOf(v.getTag().toString());
						
						Intent intent = new Intent(LeaderClassManagerActivity.this, ClassEditActivity.class);
						intent.putExtra("mode", 1);
						
						try {
							String cid = classArray.getJSONObject(index).getString("cid");
							// The grade name is looked up by the class's cgid. If it is missing,
							// the classId and className extras are skipped, but the activity still
							// opens.
							intent.putExtra("gradeName", gradeList.getString(classArray.getJSONObject(index).getString("cgid")));
							intent.putExtra("classId", Integer.valueOf(cid));
							intent.putExtra("className", classArray.getJSONObject(index).getString("name"));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						startActivity(intent);
					}
				});
				
				convertView.setTag(groupItem);
			} else {
				groupItem = (GroupItem)convertView.getTag();
			}
			
			// The tag is reset on every bind so a recycled row's edit button targets its current
			// class.
			groupItem.edit.setTag(Integer.valueOf(position));
			
			JSONObject obj = (JSONObject) getGroup(position);
			if (obj != null)
			{
				try
				{
					groupItem.name.setText(obj.getString("name"));
					// The grade label needs gradeList to be loaded. If the cgid is unknown, the
					// exception leaves this label unchanged, while the name has already been set.
					groupItem.type.setText(gradeList.getString(obj.getString("cgid")));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
		
		public final class ChildItem
		{
			public TextView name;
			public TextView phone;
			public SmartImageView icon;
		}
		
		public final class GroupItem {
			public TextView name;
			public TextView type;
			public TextView edit;
		}
	}
}
