/*
 * Shows the family members linked to one child in a pull-to-refresh list, beneath a header with
 * the child's avatar and name and a row of five stars. The child's stid comes from the "stid"
 * extra, or else from the current child. loadFamilyMemberList posts that stid, fills memberArray
 * for the inner ListAdapter, and after any response reaching its success handler it chains
 * doGrowthRecordMainInit, whose parentAmount lights the stars. The static
 * MyApplication.reloadFamilyMemberList flag decides on each resume whether to reload: onCreate
 * sets it, a successful list load clears it, and the edit screen sets it again after a save.
 * Tapping a row opens FamilyMemberDetailActivity with that member as a JSON string.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberListActivity extends BaseActivity {
	
	private final static int LOAD_MODE_REFRESH = 0;
	private final static int LOAD_MODE_MORE = 1;
	
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	
	private UnScrollableListView listView = null;
	
	/**
	 * Star views in display order; star i is lit when i is less than the server's parentAmount.
	 */
	private ImageView[] starImages = new ImageView[5];
	public SmartImageView iconView  = null;
	public TextView nameTextView = null;
	
	private ProgressDialog mpDialog = null;
	
	private ListAdapter adapter = null;
	
	private JSONArray memberArray = null;
	/**
	 * Stays 0 when neither the extra nor the current child supplies an stid, and 0 is then posted
	 * as is.
	 */
	private int stid = 0;
	private int loadMode = LOAD_MODE_REFRESH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_family_member_list);
		
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.loading));
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		pullToRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pullToRefreshScrollView);
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);//拉动的label
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), PullToRefreshBase.Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), PullToRefreshBase.Mode.BOTH);
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull header is retracted at once; progress is shown by the spinner dialog
				// that the load opens.
				pullToRefreshScrollView.onRefreshComplete();
				
				loadMode = LOAD_MODE_REFRESH;
				loadFamilyMemberList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				
				loadMode = LOAD_MODE_MORE;
			}
		});
		
		starImages[0] = (ImageView) findViewById(R.id.star_1);
		starImages[1] = (ImageView) findViewById(R.id.star_2);
		starImages[2] = (ImageView) findViewById(R.id.star_3);
		starImages[3] = (ImageView) findViewById(R.id.star_4);
		starImages[4] = (ImageView) findViewById(R.id.star_5);
		
		iconView = (SmartImageView) findViewById(R.id.icon);
		nameTextView = (TextView) findViewById(R.id.name);
		
		// The child's info screen passes its child as "obj"; otherwise the header is the current child.
		JSONObject child = getIntent().hasExtra("obj") ? API.stringToJSONObject(getIntent().getStringExtra("obj")) : MyApplication.currentChild;
		if(child != null){
			try {
				iconView.setImageUrl(child.getString("avatar"),
						R.drawable.avatar_default, R.drawable.avatar_default,
						MyApplication.mLoginManager.getAvatarMaskImage());
				nameTextView.setText(child.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null when the array lookup throws, so the null check skips
				// opening the detail screen.
				JSONObject memberObj = (JSONObject) parent.getAdapter().getItem(position);
				
				if(memberObj != null){
					Intent intent = new Intent(FamilyMemberListActivity.this, FamilyMemberDetailActivity.class);
					intent.putExtra("member", memberObj.toString());
					startActivity(intent);
				}
			}
		});
		
		try {
			// The intent extra wins; the current child's stid is only used when the extra is
			// absent or 0.
			stid = getIntent().getIntExtra("stid", 0);
			if(stid == 0 && MyApplication.currentChild != null){
				stid = MyApplication.currentChild.getInt("stid");
			}
		} catch (JSONException e) { }
		
		// Forces the first onResume to load the list.
		MyApplication.reloadFamilyMemberList = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(MyApplication.reloadFamilyMemberList){
			loadFamilyMemberList();
		}
	}
	
	public void back(View v){
		finish();
	}
	
	public void inviteFamilyMember(View v){
		Intent intent = new Intent(this, CreateFamilyActivity.class);
		intent.putExtra("mode", 0);
		startActivity(intent);
	}
	
	/**
	 * Opens the spinner and leaves it open through the chained star request; only a network
	 * failure here closes it without making that second call.
	 */
	public void loadFamilyMemberList(){
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		params.put("stid", stid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_USERS_RELATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
	
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(FamilyMemberListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								memberArray = API.stringToJSONArray(obj.getString("data"));
								// The adapter reads memberArray directly, so notifying it is all
								// that is needed to redraw the rows.
								adapter.notifyDataSetChanged();
								
								// Cleared only after a successful load, so a failed load is
								// retried on the next resume.
								MyApplication.reloadFamilyMemberList = false;
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Also runs when the status is not 200 or the message is not "success", so the
				// stars refresh even if the list did not.
				doGrowthRecordMainInit();
			}
		});
	}
	
	public void doGrowthRecordMainInit(){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		params.put("stid", stid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GROWTH_RECOR_DMAIN_INIT, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				// Closes the spinner that loadFamilyMemberList opened, before parsing the reply.
				mpDialog.cancel();
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(FamilyMemberListActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								// With parentAmount 3, stars 0 to 2 are lit and stars 3 and 4 are
								// off; 5 or more lights all five, and 0 or less lights none.
								int parentAmount = obj.getJSONObject("data").getInt("parentAmount");
								for(int i=0; i<5; i++){
									starImages[i].setImageResource(i < parentAmount ? R.drawable.star_on : R.drawable.star_off);
								}
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Zero rows until the first successful load has set memberArray.
			return memberArray == null ? 0 : memberArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				obj = memberArray.get(position);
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
			InnerItem innerItem;

			// View-holder pattern: the first inflation stores the row's child views in the tag,
			// and recycled rows reuse them without further lookups.
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_family_member, null);
				
				innerItem.me = (ImageView) convertView.findViewById(R.id.me);
				innerItem.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
				innerItem.title = (TextView) convertView.findViewById(R.id.title);
				innerItem.admin = (ImageView) convertView.findViewById(R.id.admin);
				innerItem.description = (TextView) convertView.findViewById(R.id.description);
				
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			JSONObject obj = (JSONObject) getItem(position);
			if(obj != null){
				try {
					// Marks the row whose uid equals the logged-in user's uid; with no userInfo
					// the marker is hidden.
					innerItem.me.setVisibility(MyApplication.userInfo != null && MyApplication.userInfo.getInt("uid") == obj.getInt("uid") ? View.VISIBLE : View.GONE);
					innerItem.avatar.setImageUrl(obj.getString("avatar"),
							R.drawable.avatar_default, R.drawable.avatar_default,
							MyApplication.mLoginManager.getAvatarMaskImage());
					innerItem.title.setText(obj.getString("nickname"));
					// Role 1 shows the admin badge, the same code the edit screen treats as admin.
					innerItem.admin.setVisibility(obj.getInt("role") == 1 ? View.VISIBLE : View.GONE);
					// Keeps characters 5 to 15 of "visited", 11 characters in all. A missing key
					// stops here and leaves a recycled row with its previous texts.
					innerItem.description.setText(String.format("来过%d次 最近：%s", obj.getInt("visitNum"), obj.getString("visited").substring(5, 16)));
				} catch (JSONException e) { }
			}
			
			return convertView;
		}
		
		public final class InnerItem {
			public ImageView me;
			public SmartImageView avatar;
			public TextView title;
			public ImageView admin;
			public TextView description;
		}
	}
	
}
