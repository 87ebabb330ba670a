/*
 * Shows a list of contacts fetched from the server. onCreate sets up a spinner that cannot be
 * cancelled, attaches the inner adapter to the list view, and posts the token and device id. The
 * response handler fills the memberArray field and tells the adapter to refresh. The adapter reads
 * memberArray on every call, so replacing that field and then calling notifyDataSetChanged is
 * enough to redraw the rows.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMemberActivity extends BaseActivity {
	
	/**
	 * Shown for the whole request; both callbacks end by cancelling it.
	 */
	public ProgressDialog mpDialog = null;
	private ListView memberListView = null;
	private ListAdapter memberAdapter = null;
	/**
	 * Starts empty, so the adapter reports zero rows until a request succeeds; the success handler
	 * replaces this array rather than clearing it.
	 */
	private JSONArray memberArray = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_message_member);
		
		mpDialog = new ProgressDialog(this);

		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		this.memberListView = (ListView)this.findViewById(R.id.listView);
		this.memberAdapter = new ListAdapter(this);
		this.memberListView.setAdapter(this.memberAdapter);
		
		// The request starts only after the adapter is attached, so the refresh in the success
		// handler reaches a live list.
		this.doGetKindergartenLeaderAndTeacherList();
	}
	
	/**
	 * Only a 200 reply is parsed. When API.dueWithResponse returns false, the server message is
	 * toasted. When it returns true but the message is not "success", nothing on screen changes.
	 * Parse errors are printed and swallowed.
	 */
	public void doGetKindergartenLeaderAndTeacherList() {
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.KINDERGARTEN_TEACHER_DIRECTOR,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						if (stateCode == 200) {
							String result = new String(data);
							JSONObject obj = API.stringToJSONObject(result);
							try {
								if (API.dueWithResponse(MessageMemberActivity.this, obj)) {
									if (obj.getString("message").equals("success")) {
										
										// The "4" array becomes the list and the "8" entries are
										// appended after it. For example, 2 under "4" and 3 under
										// "8" give 5 rows with the "4" entries first. A missing
										// key counts as an empty array.
										memberArray = obj.getJSONObject("data").has(String.valueOf(4)) ? obj.getJSONObject("data").getJSONArray(String.valueOf(4)) : new JSONArray();
										JSONArray teacherArray = obj.getJSONObject("data").has(String.valueOf(8)) ? obj.getJSONObject("data").getJSONArray(String.valueOf(8)) : new JSONArray();
										
										for (int i = 0; i < teacherArray.length(); i++) {
											// Appending changes the array taken from the reply,
											// which memberArray now refers to.
											memberArray.put(teacherArray.getJSONObject(i));
										}
										
										memberAdapter.notifyDataSetChanged();
										
									}
								}else {
									ToastShow(obj.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs after the try block, so the spinner also closes for non-200 codes
						// and for replies that threw while parsing.
						mpDialog.cancel();
					}
				});
	}
	
	@Override
	public void onBackPressed() {
		// back ignores its view argument, so null is enough here.
		back(null);
	}

	public void back(View v) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Uses the holder pattern: the first inflation stores an InnerItem in the row's tag, and
	 * reused rows fetch it back instead of looking up their views again.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return memberArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				// An index outside memberArray throws JSONException, which is printed and turns
				// into a null item.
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
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(
						R.layout.adapter_leader_manager, null);
				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				innerItem.nameTextView = (TextView)convertView.findViewById(R.id.leader_name);
				innerItem.phoneTextView = (TextView)convertView.findViewById(R.id.leader_phone);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			
			JSONObject manager = (JSONObject)this.getItem(position);
			
			// A null item leaves the row's views as they were last bound.
			if (manager != null) {
				// A missing key shows as empty, so a reused row keeps nothing of another member.
				innerItem.icon.setImageUrl(manager.optString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
				innerItem.nameTextView.setText(manager.optString("name"));
				innerItem.phoneTextView.setText(manager.optString("mobile"));
			}
			
			return convertView;
		}

		public final class InnerItem {
			public SmartImageView icon;
			public TextView nameTextView;
			public TextView phoneTextView;
		}
	}

}
