/*
 * Screen that shows the signed-in user's avatar and name, lists of children, and notification
 * switches, with the visible sections chosen by MyApplication.ROLE. Each server call posts token
 * and deviceId with AsyncHttpClient and shows the shared mpDialog while it runs; a "success"
 * message fills adapters or switches. Children arrive as one list that is split into two adapters
 * by their role field, and role 8 also loads a class list in which each row has its own switch.
 * Before code sets a switch to a new value, it raises a reload flag so the switch's listener skips
 * the server call once. The school flag stored in MyApplication.currentSchool is read at start and
 * again as each class row is drawn, and a successful school update rewrites it.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateChildActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.API;
import com.belbelor.util.AppInitManager;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildListActivity extends BaseActivity {
	private SmartImageView iconImage=null;
	private TextView nameText=null;
	
	private PullToRefreshScrollView myScrollView=null;
	
	private UnScrollableListView primaryListView=null;
	private ListAdapter primaryAdapter=null;
	
	private UnScrollableListView secondaryListView=null;
	private ListAdapter secondaryAdapter=null;
	
	private ProgressDialog mpDialog=null;
	
	/**
	 * primaryChildList holds the children whose role is 1 and secondaryChildList holds the rest.
	 * Both arrays are replaced on each list load, and the item click handlers index them by
	 * position, so they must match what the adapters show.
	 */
	private JSONArray primaryChildList=null;
	private JSONArray secondaryChildList=null;
	
	private Switch noticeSwitchClass=null;
	private Switch noticeSwitchTeacher=null;
	private Switch noticeSwitchSchool=null;
	/**
	 * Set true just before code calls setChecked on the matching switch with a different value;
	 * the listener then skips the server update and clears the flag. The flag is raised only when
	 * the value really differs, because setChecked fires the listener only on a change; otherwise
	 * the flag would stay up and swallow the user's next toggle.
	 */
	private boolean reloadClass=false;
	private boolean reloadTeacher=false;
	private boolean reloadSchool=false;
	
	private UnScrollableListView classListView=null;
	private ClassListAdapter classAdapter=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_list);
		// getParent() is null only for a standalone activity. When this activity is embedded in
		// another, the dialog uses the parent as its context.
		mpDialog=new ProgressDialog(getParent()!=null?getParent():this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		iconImage=(SmartImageView) findViewById(R.id.icon);
		nameText=(TextView) findViewById(R.id.child_name);
		
		myScrollView=(PullToRefreshScrollView) findViewById(R.id.myScrollView);
		myScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		myScrollView.setPullLabel(getString(R.string.pull_to_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
		myScrollView.setRefreshingLabel(getString(R.string.my_loading), PullToRefreshBase.Mode.PULL_FROM_START);
		myScrollView.setReleaseLabel(getString(R.string.my_load), PullToRefreshBase.Mode.PULL_FROM_START);
		myScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull indicator closes at once; mpDialog shows progress during the reload
				// instead.
				myScrollView.onRefreshComplete();
				doGetGuardianshipStudentList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				myScrollView.onRefreshComplete();
			}
		});
		
		primaryListView=(UnScrollableListView) findViewById(R.id.primary_listView);
		primaryAdapter=new ListAdapter(this);
		primaryListView.setAdapter(primaryAdapter);
		primaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent=new Intent(ChildListActivity.this,ChildInfoActivity.class);
					// Passes the whole child object to ChildInfoActivity as a JSON string. The
					// position indexes primaryChildList directly, which is correct because the
					// adapter holds the same array.
					intent.putExtra("obj", primaryChildList.getJSONObject(position).toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		secondaryListView=(UnScrollableListView) findViewById(R.id.secondary_listView);
		secondaryAdapter=new ListAdapter(this);
		secondaryListView.setAdapter(secondaryAdapter);
		secondaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Other children open the growth page keyed by stid, with isMyChild false. A
					// missing stid throws JSONException, which is ignored, so nothing opens.
					Intent intent=new Intent(ChildListActivity.this,GrowUpActivity.class);
					intent.putExtra("isMyChild", false);
					intent.putExtra("stid",secondaryChildList.getJSONObject(position).getInt("stid"));
					startActivity(intent);
				} catch (JSONException e) {
				}
			}
		});
		
		noticeSwitchClass=(Switch) findViewById(R.id.switch_notice);
		noticeSwitchTeacher=(Switch) findViewById(R.id.switch_notice2);
		noticeSwitchSchool=(Switch) findViewById(R.id.switch_notice3);
		noticeSwitchClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A user toggle sends the class and teacher flags together under keys "1" and "2",
				// reading the other switch's current state, so the server always receives the
				// pair.
				if(!reloadClass){
					JSONObject obj=new JSONObject();
					try {
						obj.put("1", isChecked);
						obj.put("2", noticeSwitchTeacher.isChecked());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setNotice(obj);
				}else{
					reloadClass=false;
				}
			}
		});
		noticeSwitchTeacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!reloadTeacher){
					JSONObject obj=new JSONObject();
					try {
						obj.put("1", noticeSwitchClass.isChecked());
						obj.put("2", isChecked);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setNotice(obj);
				}else{
					reloadTeacher=false;
				}
			}
		});
		noticeSwitchSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The school switch goes through setActionFlag with classId 0, which selects the
				// school endpoint and sends only key "1".
				if(!reloadSchool){
					JSONObject obj=new JSONObject();
					try {
						obj.put("1", isChecked);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setActionFlag(0,obj);
				}else{
					reloadSchool=false;
				}
			}
		});
		
		classListView=(UnScrollableListView) findViewById(R.id.class_listView);
		classAdapter=new ClassListAdapter(this);
		classListView.setAdapter(classAdapter);
		
		//School Setting
		boolean schoolActionFlag=false;
		try {
			// actionFlag is a JSON array stored as a string, and its first element equal to 1
			// means on. For example, "[1]" gives true, while "[0]" or a missing key gives false.
			if(MyApplication.currentSchool!=null&&MyApplication.currentSchool.has("actionFlag")){
				JSONArray array=API.stringToJSONArray(MyApplication.currentSchool.getString("actionFlag"));
				schoolActionFlag=(array.getInt(0)==1);
			}
			// reloadSchool is raised only when setChecked will really change the switch, so the
			// listener consumes the flag instead of posting the value back. Any parse failure
			// leaves the switch as laid out.
			if(schoolActionFlag!=noticeSwitchSchool.isChecked()){
				reloadSchool=true;
				noticeSwitchSchool.setChecked(schoolActionFlag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.personal_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ChildListActivity.this,PersonalInfoActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.kindergarten_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doGetChildSchoolClassInformation();
			}
		});
		
		findViewById(R.id.primary_child).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ChildListActivity.this,CreateChildActivity.class);
				intent.putExtra("mode", 2);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.secondary_child).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ChildListActivity.this,CreateFamilyActivity.class);
				intent.putExtra("mode", 3);
				startActivity(intent);
			}
		});
		
		// Role 16 sees both child lists, with the kindergarten link, extra notice rows and class
		// list hidden. Role 8 has the child lists hidden and the class list shown, and any other
		// role has the child lists hidden and the school notice row shown. The child lists are
		// loaded here only for role 16.
		if(MyApplication.ROLE==16){//家长
			doGetGuardianshipStudentList();
			findViewById(R.id.line_1).setVisibility(View.GONE);
			findViewById(R.id.kindergarten_info).setVisibility(View.GONE);
			findViewById(R.id.line_notice_set2).setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
			findViewById(R.id.line_notice_set3).setVisibility(View.GONE);
			findViewById(R.id.line1).setVisibility(View.GONE);
			classListView.setVisibility(View.GONE);
		}else{
			findViewById(R.id.primary_child).setVisibility(View.GONE);
			primaryListView.setVisibility(View.GONE);
			findViewById(R.id.secondary_child).setVisibility(View.GONE);
			secondaryListView.setVisibility(View.GONE);
			findViewById(R.id.line_notice_set2).setVisibility(View.VISIBLE);
			findViewById(R.id.line).setVisibility(View.VISIBLE);
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			if(MyApplication.ROLE==8){//老师
				findViewById(R.id.line_notice_set3).setVisibility(View.GONE);
				classListView.setVisibility(View.VISIBLE);
			}else{//园长园主
				findViewById(R.id.line_notice_set3).setVisibility(View.VISIBLE);
				classListView.setVisibility(View.GONE);
			}
		}
		// Only role 8 loads classes, while the notice settings are fetched for every role.
		if(MyApplication.ROLE==8){//老师
			doGetClassList();
		}
		doGetSetting();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The header is refreshed on each resume, so changes to userInfo show when returning. A
		// missing avatar key throws before the name is set, so the name is skipped too.
		if(MyApplication.userInfo!=null){
			try {
				iconImage.setImageUrl(MyApplication.userInfo.getString("avatar"),R.drawable.avatar_default,R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				nameText.setText(MyApplication.userInfo.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The flag is cleared before reloading so a later resume does not fetch again; other roles
		// leave it set.
		if(MyApplication.reloadChildList&&MyApplication.ROLE==16){//家长
			MyApplication.reloadChildList=false;
			doGetGuardianshipStudentList();
		}
	}
	
	/**
	 * 获取孩子列表
	 */
	public void doGetGuardianshipStudentList(){
		mpDialog.show();
		RequestParams params=new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId",MyApplication.DEVICEID);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GURADIANSHIP_STUDENT_LIST,params,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				// Only a 200 status is parsed; any other status is dropped silently after the
				// dialog closes. A false result from API.dueWithResponse shows the message as a
				// toast and leaves the lists unchanged.
				if(stateCode==200){
					JSONObject obj=API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ChildListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								
								// data is a string holding a JSON array. Each entry with role 1
								// goes to the primary list, and every other entry, including ones
								// without role, goes to the secondary list. For example, roles [1,
								// 2, none] give one primary child and two secondary children.
								JSONArray tempArray=API.stringToJSONArray(obj.getString("data"));
								// Fresh arrays are built on each load, so entries from an earlier
								// load do not pile up.
								primaryChildList=new JSONArray();
								secondaryChildList=new JSONArray();
								for(int i=0;i<tempArray.length();i++){
									JSONObject child=tempArray.getJSONObject(i);
									if(child.has("role")&&child.getInt("role")==1)
										primaryChildList.put(child);
									else
										secondaryChildList.put(child);
								}
								
								// The adapters receive these same array objects, so the click
								// handlers and getView read identical data.
								primaryAdapter.setItems(primaryChildList);
								primaryAdapter.notifyDataSetChanged();
								
								secondaryAdapter.setItems(secondaryChildList);
								secondaryAdapter.notifyDataSetChanged();
								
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
	 * 返回
	 * @param view
	 */
	public void back(View view){
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// onBackPressed routes through back, so the system back key and the on-screen back button
		// end the same way.
		back(null);
	}
	
	/**
	 * 孩子列表适配器
	 */
	public class ListAdapter extends BaseAdapter{
		/**
		 * Null until setItems is called; getCount returns 0 then, so the list is empty before the
		 * first load.
		 */
		private JSONArray childList=null;
		private LayoutInflater mInflater;
		
		public final class InnerItem{
			public SmartImageView icon;
			public TextView name;
			public TextView star;
			public TextView detail;
		}

		public ListAdapter(Context context){
			this.mInflater=LayoutInflater.from(context);
		}
		
		/**
		 * Stores the reference as given, and the caller must call notifyDataSetChanged afterwards
		 * for the list to redraw.
		 */
		public void setItems(JSONArray items){
			this.childList=items;
		}
		
		@Override
		public int getCount() {
			return childList==null?0:childList.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj=null;
			try {
				// An out-of-range position throws JSONException here. The exception is logged and
				// returns a null item, which getView skips.
				obj=childList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem=null;
			// Rows are recycled. A new row inflates adapter_my_child and caches its child views in
			// an InnerItem tag, and a reused row reads that tag back.
			if(convertView==null){
				innerItem=new InnerItem();
				convertView=mInflater.inflate(R.layout.adapter_my_child, null);
				innerItem.name=(TextView)convertView.findViewById(R.id.child_name);
				innerItem.star=(TextView)convertView.findViewById(R.id.check);
				innerItem.icon=(SmartImageView)convertView.findViewById(R.id.image_line3_2);
				innerItem.detail=(TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(innerItem);
			}else{
				innerItem=(InnerItem) convertView.getTag();
			}
			JSONObject obj=(JSONObject) getItem(position);
			if(obj!=null){
				try {
					// These are set on every bind, so any recycled row ends with the grey detail
					// text and a hidden star.
					innerItem.detail.setTextColor(getResources().getColor(R.color.light_grey));
					innerItem.star.setVisibility(View.GONE);
					String name=obj.getString("name");
					String iconUrl=obj.getString("avatar");
					
					innerItem.name.setText(name);
					// For example, age "3" and noteNum 12 produce "3 共12条记录". A missing age or
					// noteNum throws, and the rest of the row keeps its previous content,
					// including the icon.
					innerItem.detail.setText(String.format("%s 共%d条记录", obj.getString("age"),obj.getInt("noteNum")));
					innerItem.icon.setImageUrl(iconUrl,R.drawable.avatar_default,R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * 获取通知类型
	 */
	public void doGetSetting(){
		// Reads banNotify from the user information. On success it sets the two switches and saves
		// the ClassNotification and TeacherNotification preferences as "1" or "0".
		mpDialog.show();
		RequestParams params=new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId",MyApplication.DEVICEID);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION,params,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if(stateCode==200){
					JSONObject obj=API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ChildListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								JSONObject dataObj=obj.getJSONObject("data");
								
								JSONArray array=dataObj.getJSONArray("banNotify");
								boolean switchClass=true;
								boolean switchTeacher=true;
								// Both switches start on, and each "1" or "2" string in banNotify
								// turns one off; an empty array leaves both on. For example, ["2"]
								// gives class on and teacher off.
								for(int i=0;i<array.length();i++){
									if(array.getString(i).equals("1")){
										switchClass=false;
									}
									if(array.getString(i).equals("2")){
										switchTeacher=false;
									}
								}
								
								// reloadClass and reloadTeacher are raised only when the switch
								// will change. The listener then consumes the flag instead of
								// calling setNotice, which would post the value and fetch the
								// settings again.
								if(switchClass!=noticeSwitchClass.isChecked()){
									reloadClass=true;
									noticeSwitchClass.setChecked(switchClass);
								}
								if(switchTeacher!=noticeSwitchTeacher.isChecked()){
									reloadTeacher=true;
									noticeSwitchTeacher.setChecked(switchTeacher);
								}
								// The preferences are written even when the switches already
								// matched.
								setPreferencesValue("ClassNotification", switchClass?"1":"0");
								setPreferencesValue("TeacherNotification", switchTeacher?"1":"0");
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
	 * Sends both flags through mAppInitManager. On completion the settings are fetched again so
	 * the switches show what the server holds; on error only a toast appears and the switch keeps
	 * the user's value.
	 */
	public void setNotice(JSONObject notifyObj){
		MyApplication.mAppInitManager.switchAppNotification(notifyObj, new AppInitManager.OnAppInitListener() {
			@Override
			public void onInitComplete(int status) {
				doGetSetting();
			}

			@Override
			public void onInitError(String errorMessage) {
				ToastShow(getString(R.string.setting_error));
			}
		});
	}
	
	/**
	 * A classId of 0 posts to the school endpoint without cid, and a positive classId posts to the
	 * class endpoint with it as cid. The flag object is sent as the flag parameter.
	 */
	public void setActionFlag(int classId,JSONObject notifyObj){
		mpDialog.show();
		RequestParams params=new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId",MyApplication.DEVICEID);
		params.put("flag", notifyObj);
		if(classId>0)
			params.put("cid",classId);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(API.ROOT_URL+(classId>0?API.SET_CLASS_ACTION_FLAG:API.SET_SCHOOL_ACTION_FLAG),params,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if(stateCode==200){
					JSONObject obj=API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(getParent(), obj)){
							if(obj.getString("message").equals("success")){
								// After a school update, the new value is written back into
								// currentSchool as "[1]" or "[0]", the same form that onCreate and
								// ClassListAdapter parse. For any other classId, the class list is
								// reloaded so the rows reflect the server.
								if(classId==0&&MyApplication.currentSchool!=null){
									JSONArray array=new JSONArray();
									array.put(notifyObj.getBoolean("1")?1:0);
									MyApplication.currentSchool.put("actionFlag", array.toString());
								}else{
									doGetClassList();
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
	 * Fills classAdapter from the response's data array. It is called at start for role 8 and
	 * after each class flag update.
	 */
	public void doGetClassList(){
		mpDialog.show();
		RequestParams params=new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId",MyApplication.DEVICEID);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_CLASS,params,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if(stateCode==200){
					JSONObject obj=API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ChildListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								JSONArray classArray=obj.getJSONArray("data");
								classAdapter.setItems(classArray);
								classAdapter.notifyDataSetChanged();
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
	
	public class ClassListAdapter extends BaseAdapter{
		/**
		 * Holds the class objects from the server; getView also writes a reloadClass entry into
		 * them.
		 */
		private JSONArray classList=null;
		private LayoutInflater mInflater;
		
		public final class InnerItem{
			public TextView title;
			public Switch notice;
		}

		public ClassListAdapter(Context context){
			this.mInflater=LayoutInflater.from(context);
		}
		
		public void setItems(JSONArray items){
			this.classList=items;
		}
		
		@Override
		public int getCount() {
			return classList==null?0:classList.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj=null;
			try {
				obj=classList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem=null;
			if(convertView==null){
				innerItem=new InnerItem();
				convertView=mInflater.inflate(R.layout.adapter_class_switch, null);
				innerItem.title=(TextView)convertView.findViewById(R.id.title);
				innerItem.notice=(Switch)convertView.findViewById(R.id.notice);
				// The listener is attached once per inflated row and finds its class through the
				// switch's tag. getView sets that tag to the current row object before changing
				// the checked state, so a recycled row acts for the class it now shows.
				innerItem.notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						JSONObject classObj=(JSONObject) buttonView.getTag();
						// The skip flag lives in the class object rather than in a field, because
						// rows are recycled and each class needs its own flag.
						boolean reloadClass=false;
						try {
							if(classObj!=null){
								if(classObj.has("reloadClass"))
									reloadClass=classObj.getBoolean("reloadClass");
								if(!reloadClass){
									JSONObject obj=new JSONObject();
									try {
										obj.put("1", isChecked);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// A user toggle posts this class's cid with key "1"; a missing
									// cid throws and nothing is sent.
									setActionFlag(classObj.getInt("cid"), obj);
								}else{
									classObj.put("reloadClass", false);
								}
							}
						} catch (JSONException e) {
						}
					}
				});
				convertView.setTag(innerItem);
			}else{
				innerItem=(InnerItem) convertView.getTag();
			}
			JSONObject obj=(JSONObject) getItem(position);
			if(obj!=null){
				try {
					// The tag must be set before the setChecked call below, because setChecked may
					// fire the listener, which reads this tag.
					innerItem.notice.setTag(obj);
					innerItem.title.setText(String.format("(%s)班级群家长仅收老师消息", obj.getString("name")));
					// When the school flag is on, every class switch is shown on and disabled.
					// Otherwise each switch follows the first element of its own actionFlag and
					// defaults to off. For example, school "[0]" with class "[1]" gives an enabled
					// switch that is on.
					boolean schoolActionFlag=false;
					if(MyApplication.currentSchool!=null&&MyApplication.currentSchool.has("actionFlag")){
						JSONArray array=API.stringToJSONArray(MyApplication.currentSchool.getString("actionFlag"));
						schoolActionFlag=(array.getInt(0)==1);
					}
					boolean classActionFlag=false;
					if(schoolActionFlag){
						classActionFlag=true;
					}else{
						if(obj.has("actionFlag")){
							JSONArray array=API.stringToJSONArray(obj.getString("actionFlag"));
							classActionFlag=(array.getInt(0)==1);
						}
					}
					// reloadClass is put into the object only when the switch will change, so the
					// listener resets it to false and skips the post.
					if(classActionFlag!=innerItem.notice.isChecked()){
						obj.put("reloadClass", true);
						innerItem.notice.setChecked(classActionFlag);
					}
					innerItem.notice.setEnabled(!schoolActionFlag);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * Fetches the kindergarten information and opens its shareUrl in WebViewActivity with isStudy
	 * false. A response message other than success is shown as a toast.
	 */
	public void doGetChildSchoolClassInformation(){
		mpDialog.show();
		RequestParams params=new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId",MyApplication.DEVICEID);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION,params,new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if(stateCode==200){
					JSONObject obj=API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ChildListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								Intent intent=new Intent(ChildListActivity.this,WebViewActivity.class);
								intent.putExtra("webUrl",obj.getJSONObject("data").getString("shareUrl"));
								intent.putExtra("isStudy",false);
								intent.putExtra("title", "幼儿园预览");
								startActivity(intent);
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
}
