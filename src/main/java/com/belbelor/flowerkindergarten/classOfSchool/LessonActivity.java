/*
 * Shows and edits a weekly class lesson schedule. A row of weekday buttons picks a day, and a
 * two-group expandable list shows that day's morning and afternoon lessons. The schedule lives in
 * lessonObj, a JSON object keyed by yyyy-MM-dd date strings; each value holds comma-joined lesson
 * names under keys "3" and "6". onCreate first fills lessonObj with empty days for the current
 * week, then two POST requests fetch course names into lessonArray and replace lessonObj with the
 * server's active week. The adapter's add and delete buttons rewrite the selected day's strings
 * through getSelectedDayObj and set isEdited, and saveLesson posts the whole of lessonObj back.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.SegmentedGroup;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonActivity extends BaseActivity {

	/**
	 * Spinner shared by all three requests; each response handler cancels it, so of the two
	 * requests started together in onCreate, the first to finish hides it.
	 */
	private ProgressDialog mpDialog = null;
	/**
	 * Index of the shown weekday, 0 for Monday to 4 for Friday from the buttons; initLessonObj can
	 * also set 5 or 6 when today is Saturday or Sunday, which getSelectedDayObj maps to those
	 * days.
	 */
	private int selectedDayIndex = 0;
	private boolean allowEdit = false;
	/**
	 * Date-keyed week of day objects; starts as the local empty week and is replaced by the
	 * server's week in loadData.
	 */
	private JSONObject lessonObj = null;
	private ListAdapter lessonAdapter = null;
	private SegmentedGroup lessonSegment = null;
	private ExpandableListView lessonList = null;
	/**
	 * Course names offered in the add dialog; empty until getLessonList succeeds, so until then
	 * the dialog lists only the free-text entry.
	 */
	private JSONArray lessonArray = new JSONArray();
	/**
	 * Set by any add or delete; together with allowEdit it decides whether leaving asks for
	 * confirmation.
	 */
	private boolean isEdited = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_lesson);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		// Must run before the buttons are checked below, because it sets selectedDayIndex to
		// today's position in the week.
		initLessonObj();
		// Role 16 gets a read-only view: the save button here and the add and delete buttons in
		// the adapter are made invisible.
		allowEdit = MyApplication.ROLE != 16;
		findViewById(R.id.save).setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);
		
		lessonSegment = (SegmentedGroup)findViewById(R.id.meal_day_segment);
		RadioButton button = (RadioButton) lessonSegment.findViewById(R.id.monday);
		// Only the button matching selectedDayIndex is checked; when the index is 5 or 6
		// (weekend), none is.
		button.setChecked(selectedDayIndex==0);
		button = (RadioButton) lessonSegment.findViewById(R.id.tuesday);
		button.setChecked(selectedDayIndex==1);
		button = (RadioButton) lessonSegment.findViewById(R.id.wednesday);
		button.setChecked(selectedDayIndex==2);
		button = (RadioButton) lessonSegment.findViewById(R.id.thursday);
		button.setChecked(selectedDayIndex==3);
		button = (RadioButton) lessonSegment.findViewById(R.id.friday);
		button.setChecked(selectedDayIndex==4);

		lessonSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
	            // Ids other than the five weekday buttons leave selectedDayIndex unchanged.
	            switch(checkedId)
	            {
	                case R.id.monday:
	                	selectedDayIndex = 0;
	                    break;
	                case R.id.tuesday:
	                    selectedDayIndex = 1;
	                    break;
	                case R.id.wednesday:
	                    selectedDayIndex = 2;
	                    break;
	                case R.id.thursday:
	                    selectedDayIndex = 3;
	                    break;
	                case R.id.friday:
	                    selectedDayIndex = 4;
	                    break;
	                default:
	                    break;
	            }
	            // Rebinds the list for the new day and reopens both groups, because taps on group
	            // headers are consumed below.
	            lessonAdapter.notifyDataSetChanged();
	            lessonList.expandGroup(0);
	            lessonList.expandGroup(1);
			}
		});
		lessonList = (ExpandableListView)findViewById(R.id.lesson_list);
		lessonAdapter = new ListAdapter(LessonActivity.this);
		lessonList.setAdapter(lessonAdapter);
		lessonList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes header taps, so the user cannot collapse or expand the
				// morning and afternoon groups; the code expands them after each data change.
				return true;
			}
		});
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is confirmed first; only the OK button calls saveLesson.
				Dialog alertDialog = new AlertDialog.Builder(LessonActivity.this).setIcon(R.drawable.warning)
						.setTitle(LessonActivity.this.getString(R.string.are_you_sure_save_lesson)).setPositiveButton(LessonActivity.this.getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								saveLesson();
							}
						}).setNegativeButton(LessonActivity.this.getString(R.string.cancel),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();
				alertDialog.show();
			}
		});
		// Both requests run at once: the course list only feeds the add dialog, while loadData
		// replaces the schedule being shown.
		getLessonList();
		loadData();
	}

	/**
	 * Posts token and device id to the syllabus list endpoint. On a success message it takes the
	 * week at exts.activeIndex in the data array as the new lessonObj, refreshes the list and asks
	 * the data sync manager to reload its hint data.
	 */
	private void loadData() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_SYLLABUSES, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header, byte[] data) {
						mpDialog.cancel();
						if(stateCode == 200){
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								
								// When API.dueWithResponse returns false, the server message is
								// shown as a toast; a true result whose message is not success
								// changes nothing.
								if(API.dueWithResponse(LessonActivity.this, obj)){
									if(obj.getString("message").equals("success")){
										// For example, activeIndex 1 selects the second week
										// object in data; a missing key or out-of-range index
										// throws and is only logged, keeping the local empty week.
										int activeindex = obj.getJSONObject("exts").getInt("activeIndex");
										lessonObj = obj.getJSONArray("data").getJSONObject(activeindex);
										lessonAdapter.notifyDataSetChanged();
							            lessonList.expandGroup(0);
							            lessonList.expandGroup(1);
							            MyApplication.mDataSyncManager.reloadHintData();
									}
								}else{
									ToastShow(obj.getString("message"));
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Finds the day object for selectedDayIndex by parsing each date key and taking the first, in
	 * key iteration order, whose weekday matches; with index 2 the first key that parses to a
	 * Wednesday is chosen. Returns null when no key falls on that weekday, including when
	 * lessonObj has no keys.
	 */
	private JSONObject getSelectedDayObj(){
		JSONObject obj = null;
		Iterator<String> it = lessonObj.keys();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calender = Calendar.getInstance();
		while(it.hasNext()){
			String dateStr = it.next();
			// keys that cannot be parsed or read are skipped
			try {
				Date date = sdf.parse(dateStr);
				calender.setTime(date);
				if(selectedDayIndex == 0 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
					// The has check always holds for an iterated key; a value that is not an
					// object throws before break, so the catch below swallows it and the loop
					// moves on to later keys with obj still null.
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 1 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 2 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 3 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 4 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 5 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}else if(selectedDayIndex == 6 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
					if(lessonObj.has(dateStr))	obj = lessonObj.getJSONObject(dateStr);
					break;
				}
			} catch (ParseException | JSONException e) {}
		}
		return obj;
	}
	
	/**
	 * Builds a placeholder week of seven empty day objects, Monday through Sunday, so day lookups
	 * work before the server responds; it does nothing once lessonObj is set.
	 */
	private void initLessonObj(){
		if(lessonObj == null){
			lessonObj = new JSONObject();
			try {
				Calendar currentDate = Calendar.getInstance(); 
				int day = currentDate.get(Calendar.DAY_OF_WEEK);
				// Days to step back to Monday; Calendar numbers Sunday 1 and Monday 2, so Monday
				// gives 0, Wednesday (4) gives 2, and Sunday gives 6.
				int count = day == Calendar.SUNDAY ? 6 : (day - 2);
				currentDate.add(Calendar.DATE, -count);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String nowStr = sdf.format(new Date());
				for(int i = 0; i < 7; i++){
					String dateStr = sdf.format(currentDate.getTime());
					// Today's offset from Monday becomes the initially selected day, for example 2
					// on a Wednesday.
					if(dateStr.equalsIgnoreCase(nowStr)){
						selectedDayIndex = i;
					}
					lessonObj.put(dateStr,new JSONObject());
					currentDate.add(Calendar.DATE,1);
				}
			} catch (final JSONException e) {}
		}
	}
	
	@Override
	public void onBackPressed() {
		backButtonClicked(null);
	}

	/**
	 * Asks for confirmation only when the user may edit and has changed something; otherwise it
	 * closes at once. The back key routes here with a null view.
	 */
	public void backButtonClicked(View v) {
		if(allowEdit && isEdited){
			Dialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning)
					.setTitle(getString(R.string.are_you_sure_exit_edit)).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			alertDialog.show();
		}else{
			finish();
		}
	}
	
	/**
	 * Appends one lesson name to the morning (position 0) or afternoon (position 1) string of the
	 * selected day and refreshes the list. An empty name is ignored. If no day object matches, the
	 * put throws and the outer catch leaves everything unchanged; any other position fails the
	 * same way on the null value.
	 */
	public void addLessonToPosition(int position,String lesson){
		if(lessonObj == null || lesson.length() <= 0) return ;
		try {
			String value = null;
			if(lessonObj != null){
				JSONObject dayObj = this.getSelectedDayObj();
				// morning lessons are stored under key "3", afternoon lessons under "6"
				switch (position) {
				case 0:
					try {
						if(dayObj != null && dayObj.has("3")){
							value = dayObj.getString("3");	
						}else{
							value = "";
						}
					} catch (Exception e) {}
					break;
				case 1:
					try {
						if(dayObj != null && dayObj.has("6")){
							value = dayObj.getString("6");
						}else{
							value = "";
						}
					} catch (Exception e) {}
					break;

				default:
					break;
				}
				// Adds a comma only when something is already there: an empty value plus Music
				// gives Music, and Art plus Music gives Art,Music.
				value = String.format("%s%s%s", value,value.length() > 0 ? "," : "",lesson);
				switch (position) {
				case 0:
					dayObj.put("3", value);
					break;
				case 1:
					dayObj.put("6", value);
					break;
				default:
					break;
				}
				lessonAdapter.notifyDataSetChanged();
				lessonList.expandGroup(0);
				lessonList.expandGroup(1);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Sends the whole lessonObj, every day of the week, as the syllabuses parameter. On success it
	 * closes the activity and, when a school is current, records a CLASS_LESSON school event with
	 * its scid.
	 */
	public void saveLesson(){
		if(lessonObj == null) return ;
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("syllabuses", lessonObj);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.SAVE_SYLLABUSES, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header, byte[] data) {
						mpDialog.cancel();
						if(stateCode == 200){
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								
								if(API.dueWithResponse(LessonActivity.this, obj)){
									if(obj.getString("message").equals("success")){
										// finish comes before the analytics event, so a failure
										// reading scid only logs the exception and the activity
										// still closes.
										LessonActivity.this.finish();
										if(MyApplication.currentSchool != null){
										    HashMap<String, String> map = new HashMap<String, String>();
											map.put("scid", MyApplication.currentSchool.getString("scid"));
											map.put("type", "CLASS_LESSON");
											MobclickAgent.onEvent(LessonActivity.this, "SCHOOL_EVENT_COUNT",map);
										}
									}else{
										ToastShow(obj.getString("message"));
									}
								}else{
									ToastShow(obj.getString("message"));
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Fetches the course names used by the add dialog into lessonArray; on failure the previous
	 * list stays and nothing is shown to the user.
	 */
	public void getLessonList(){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.COURSE_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
						mpDialog.cancel();
					}
		
					@Override
					public void onSuccess(int stateCode, Header[] header, byte[] data) {
						mpDialog.cancel();
						if(stateCode == 200){
							JSONObject obj = API.stringToJSONObject(new String(data));
							try {
								if(API.dueWithResponse(LessonActivity.this, obj)){
									if(obj.getString("message").equals("success")){
										lessonArray = obj.getJSONArray("data");
									}
								}else{
									ToastShow(obj.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Maps the selected day to two fixed groups, morning then afternoon, with one child per
	 * comma-separated lesson. Each count and child call rereads lessonObj through
	 * getSelectedDayObj, so after notifyDataSetChanged the list follows selectedDayIndex.
	 */
	public class ListAdapter extends BaseExpandableListAdapter
	{
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		private LayoutInflater mInflater;

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A missing day or key is read as an empty string; the count is the length of what
			// API.stringToJsonArray builds from it, or 0 when that returns null.
			String value = null;
			if(lessonObj != null){
				JSONObject dayObj = getSelectedDayObj();
				switch (groupPosition) {
				case 0:
					try {
						if(dayObj != null && dayObj.has("3")){
							value = dayObj.getString("3");
						}else{
							value = "";
						}
					} catch (JSONException e) {}
					break;
				case 1:
					try {
						if(dayObj != null && dayObj.has("6")){
							value = dayObj.getString("6");
						}else{
							value = "";
						}
					} catch (JSONException e) {}
					break;
				default:
					break;
				}
			}
			JSONArray lessons = API.stringToJsonArray(value, ",");
			return lessons != null ? lessons.length() : 0 ;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * Returns the lesson text at childPosition, or an empty string when the day, key or index
		 * is missing, since any exception is swallowed.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String value = null;
			String lesson = "";
			if(lessonObj != null){
				JSONObject dayObj = getSelectedDayObj();
				try {
					switch (groupPosition) {
					case 0:
						if(dayObj != null && dayObj.has("3")){
							value = dayObj.getString("3");
						}else{
							value = "";
						}
						break;
					case 1:
						if(dayObj != null && dayObj.has("6")){
							value = dayObj.getString("6");
						}else{
							value = "";
						}
						break;
					default:
						break;
					}
					JSONArray lessons = API.stringToJsonArray(value, ",");
					lesson = lessons != null ? lessons.getString(childPosition) : "" ;
				} catch (Exception e) {}
			}
			return lesson;
		}

		/**
		 * All ids are 0 and hasStableIds is false, so the list relies on positions, not ids.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Builds or reuses a header row. The add listener is attached once per inflated view and
		 * reads its group from the button tag, which is reset on every bind, so a recycled header
		 * acts on its current group.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
			InnerGroup group = null;
			if (convertView == null) {
				group = new InnerGroup();
				convertView = mInflater.inflate(R.layout.adapter_lesson_group, null);
				group.title = (TextView)convertView.findViewById(R.id.title);
				group.add = (ImageButton)convertView.findViewById(R.id.add);
				group.add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = Integer.parseInt(v.getTag().toString());
						try {
							// One extra slot at the end holds the free-text entry: with three
							// courses, items 0 to 2 are course names and item 3 opens the input
							// dialog.
							CharSequence[] items = new CharSequence[lessonArray.length() + 1];
					        for(int i = 0; i < lessonArray.length(); i++){
					        	items[i] = lessonArray.getString(i);
					        }
					        items[items.length - 1] = getResources().getString(R.string.lesson_edit_input);
							AlertDialog.Builder builder = new AlertDialog.Builder(LessonActivity.this);
					        builder.setTitle(R.string.modify_lesson);
					        builder.setItems(items, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	try {
					            		// An index below lessonArray.length() is a course name;
					            		// the last index opens the text dialog.
					            		if(which < lessonArray.length()){
					                		addLessonToPosition(position, lessonArray.getString(which));
					                		isEdited = true;
					                	}else{
					                		View layout = LayoutInflater.from(LessonActivity.this).inflate(R.layout.dialog_edit_one, null);
					                		EditText e = (EditText)layout.findViewById(R.id.edit_one);
					                		e.setHint(R.string.lesson_edit_hint);
					                		AlertDialog myDialog = new AlertDialog.Builder(LessonActivity.this)
					                		.setTitle(LessonActivity.this.getString(R.string.add_course))
					                		.setView(layout)
					                		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					                		  public void onClick(DialogInterface dialog, int which) {
					                			  EditText editText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
					                			  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					                			  imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                			  dialog.dismiss();
					                		  }
					                		})
					                		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					                		  public void onClick(DialogInterface dialog, int which) {
					                			  EditText editText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
					                			  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					                			  imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					                			  // An empty entry is ignored by addLessonToPosition,
					                			  // though isEdited is still set.
					                			  addLessonToPosition(position, editText.getText().toString());
					                			  isEdited = true;
					                		  }
					                		})
					                		.create();
					                		// Clearing these flags and asking for a visible soft
					                		// input lets the keyboard open for the EditText inside
					                		// the dialog.
					                		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
					                		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					                		myDialog.show();
					                	}
									} catch (JSONException e) {}
					            }
					        });
					        final Dialog dlg = builder.create();
					        dlg.setCanceledOnTouchOutside(true);
					        dlg.setCancelable(true);
					        dlg.show();
						} catch (JSONException e) {}
					}
				});
				convertView.setTag(group);
			} else {
				group = (InnerGroup) convertView.getTag();
			}
			// Group 0 is titled morning and any other group afternoon; the add button follows
			// allowEdit like the save button.
			group.title.setText(groupPosition == 0 ? R.string.morning : R.string.afternoon);
			group.add.setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);
			group.add.setTag(groupPosition);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			InnerItem item = null;
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_lesson_item, null);
				item.title = (TextView)convertView.findViewById(R.id.title);
				item.delete = (ImageButton)convertView.findViewById(R.id.delete);
				item.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the tag encodes group * 100000 + child
						int group = Integer.parseInt(v.getTag().toString()) / 100000;
						// For example, a tag of 100002 gives group 1 and child 2; this split is
						// exact while a group has fewer than 100000 lessons.
						int child = Integer.parseInt(v.getTag().toString()) % 100000;
						try {
							String value = null;
							if(lessonObj != null){
								JSONObject dayObj = getSelectedDayObj();
								switch (group) {
								case 0:
									try {
										if(dayObj != null && dayObj.has("3")){
											value = dayObj.getString("3");
										}else{
											value = "";
										}
									} catch (Exception e) {}
									break;
								case 1:
									try {
										if(dayObj != null && dayObj.has("6")){
											value = dayObj.getString("6");
										}else{
											value = "";
										}
									} catch (Exception e) {}
									break;
								default:
									break;
								}
								// Removes the entry, rejoins the rest while skipping empty names,
								// then cuts the trailing comma: Art,Music,Song without index 1
								// builds Art,Song, and becomes Art,Song.
								JSONArray lessons = API.stringToJsonArray(value, ",");
								if(lessons != null && lessons.length() > child){
									lessons = API.removeFromJsonArray(lessons, child);
									value = "";
									for(int i = 0; i < lessons.length(); i++){
										String lesson = lessons.getString(i);
										if(lesson != null && lesson.length() > 0){
											value = String.format("%s%s,",value,lesson);
										}
									}
									if(value.length() > 0){
										value = value.substring(0,value.lastIndexOf(","));
									}else{
										value = "";
									}
									// When a group has no lessons left, its key is removed instead
									// of storing an empty string.
									switch (group) {
									case 0:
										if(value.length() > 0){
											dayObj.put("3", value);
										}else{
											dayObj.remove("3");
										}
										break;
									case 1:
										if(value.length() > 0){
											dayObj.put("6", value);
										}else{
											dayObj.remove("6");
										}
										break;
									default:
										break;
									}
									ListAdapter.this.notifyDataSetChanged();
									lessonList.expandGroup(0);
									lessonList.expandGroup(1);
								}
							}
							// isEdited is set even when the child index was out of range and
							// nothing was removed.
							isEdited = true;
						} catch (Exception e) {}
					}
				});
				convertView.setTag(item);
			} else {
				item = (InnerItem) convertView.getTag();
			}
			// Text comes from getChild, which rereads the selected day, so a missing entry shows
			// as blank.
			String lesson = (String)getChild(groupPosition, childPosition);
			item.title.setText(lesson);
			item.delete.setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);
			// Written on every bind, so the listener attached at inflation deletes from the row's
			// current group and position.
			item.delete.setTag(groupPosition * 100000 + childPosition);
			return convertView;
		}

		/**
		 * Rows cannot be selected; lessons are removed only through the delete button.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * View holder kept in the header view's tag, so recycled headers skip findViewById.
		 */
		public final class InnerGroup {
			public TextView title;
			public ImageButton add;
		}
		
		/**
		 * View holder kept in the child row's tag, so recycled rows reuse their title and delete
		 * button.
		 */
		public final class InnerItem {
			public TextView title;
			public ImageButton delete;
		}
	}
	

}
