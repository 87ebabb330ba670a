/*
 * Shows one family member, passed in as a JSON string under the "member" extra, in a three-row
 * list, and lets a role-1 user edit or unbind that member. memberObj is shared by everything here:
 * the adapter reads it for each row, the edit screen gets it as a string and hands back a
 * replacement through onActivityResult, and the unbind request reads its uid and stid. A
 * successful unbind sets MyApplication.reloadFamilyMemberList and closes the screen.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.personal.PersonalInfoActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberDetailActivity extends BaseActivity {
	
	private ScrollView scrollView = null;
	private UnScrollableListView listView = null;
	private ProgressDialog mpDialog = null;
	
	private ListAdapter adapter = null;
	/**
	 * Stays null if parsing the extra yields null; the adapter then shows no rows, and both the
	 * row click and deleteMember do nothing.
	 */
	public JSONObject memberObj = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_family_member_detail);
		
		this.mpDialog = new ProgressDialog(this);

		this.mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.mpDialog.setMessage(this.getString(R.string.loading));
		this.mpDialog.setIndeterminate(false);
		this.mpDialog.setCancelable(false);
		
		this.scrollView = (ScrollView)this.findViewById(R.id.scrollView);
		this.listView = (UnScrollableListView)this.findViewById(R.id.unScrollableListView);
		this.adapter = new ListAdapter(this);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only row 1, the avatar row with the detail arrow, opens a profile, passing
				// isMySelf false and the member's uid. A missing uid throws, and the tap is
				// ignored.
				if (position == 1 && FamilyMemberDetailActivity.this.memberObj != null) {
					Intent intent;
					try {
						intent = new Intent(FamilyMemberDetailActivity.this, PersonalInfoActivity.class);
						intent.putExtra("isMySelf", false);
						intent.putExtra("uid", FamilyMemberDetailActivity.this.memberObj.getInt("uid"));
						FamilyMemberDetailActivity.this.startActivity(intent);
					} catch (JSONException e) {
					}
				}
			}
			
		});
		
		this.memberObj = API.stringToJSONObject(this.getIntent().getStringExtra("member"));
		
		if (this.memberObj != null) {
			try {
				// Role 1 in userChildRole shows the edit control and the role description. The
				// delete button also needs a uid different from the signed-in user's, so it stays
				// hidden on the user's own entry. A JSONException skips the remaining calls,
				// leaving those views as the layout set them.
				this.findViewById(R.id.edit).setVisibility(MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1 ? View.VISIBLE:View.INVISIBLE);
				this.findViewById(R.id.role_description).setVisibility(MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1 ? View.VISIBLE:View.INVISIBLE);
				this.findViewById(R.id.delete_button).setVisibility(MyApplication.userInfo != null && MyApplication.userInfo.getInt("uid") != this.memberObj.getInt("uid") && MyApplication.userChildRole != null &&  MyApplication.userChildRole.getInt("role") == 1 ? View.VISIBLE:View.INVISIBLE);
			} catch (JSONException e) {
			}
		}
		// The adapter was attached before memberObj was parsed, so this refresh lets getCount
		// report the 3 rows.
		this.adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void back(View v) {
		this.finish();
	}
	
	public void editFamilyMember(View v) {
		Intent intent = new Intent(this, FamilyMemberEditActivity.class);
		// Sends the member under the same "member" key, with request code 0, which
		// onActivityResult checks. Calls toString on memberObj, so a member must be loaded.
		intent.putExtra("member", this.memberObj.toString());
		startActivityForResult(intent, 0);
	}
	
	public void deleteFamilyMember(View v) {
		
		// Unbinding runs only from the positive button; the negative button just closes the
		// dialog.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.warning)
				.setTitle(this.getString(R.string.delete_family_member))
				.setPositiveButton(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								deleteMember();
							}
						})
				.setNegativeButton(this.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}
	
	public void deleteMember() {
		if (this.memberObj == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		try {
			// If uid is missing, the exception also skips stid and neither is sent; if only stid
			// is missing, uid is still sent.
			params.put("uid", this.memberObj.getInt("uid"));
			params.put("stid", this.memberObj.getInt("stid"));
		} catch (JSONException e) {
		}
		
		this.mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.UN_BIND_RELATION, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				// Closed before the status is checked, so it also closes on non-200 codes.
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(FamilyMemberDetailActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								
								// Raises the shared reload flag before closing this screen through
								// back.
								MyApplication.reloadFamilyMemberList = true;
								FamilyMemberDetailActivity.this.back(null);
							}else {
								FamilyMemberDetailActivity.this.ToastShow(obj.getString("message"));
							}
						}else {
							FamilyMemberDetailActivity.this.ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK replaces memberObj with the returned "member" string
		// and redraws the rows; any other result keeps the current member.
		if (requestCode == 0) {
			switch (resultCode) {
			case RESULT_OK:
				this.memberObj = API.stringToJSONObject(data.getStringExtra("member"));
				this.adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Three fixed rows when a member is loaded, none otherwise.
			return FamilyMemberDetailActivity.this.memberObj != null ? 3:0;
		}

		@Override
		public Object getItem(int position) {
			// getView builds each row from memberObj by position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			InnerItem item = null;
			
			if (view == null) {
				item = new InnerItem();
				view = mInflater.inflate(R.layout.adapter_family_member_detail, null);
				item.detail = (ImageView)view.findViewById(R.id.detail);
				item.avatar = (SmartImageView)view.findViewById(R.id.avatar);
				item.title = (TextView)view.findViewById(R.id.title);
				item.description = (TextView)view.findViewById(R.id.description);
				view.setTag(item);
			}else {
				item = (InnerItem)view.getTag();
			}
			
			// Set on every call because views are recycled between positions: row 1 shows the
			// avatar and arrow, and rows 0 and 2 show the description text.
			item.detail.setVisibility(position == 1 ? View.VISIBLE:View.GONE);
			item.avatar.setVisibility(position == 1 ? View.VISIBLE:View.GONE);
			item.description.setVisibility(position == 1 ? View.GONE:View.VISIBLE);
			
			if (FamilyMemberDetailActivity.this.memberObj != null) {
				switch (position) {
				case 0:
					try {
						item.title.setText("孩子对您的称谓");
						item.description.setText(FamilyMemberDetailActivity.this.memberObj.getString("title"));
					} catch (JSONException e) {
					}
					break;
				case 1:
					try {
						item.title.setText("个人信息");
						item.avatar.setImageUrl(FamilyMemberDetailActivity.this.memberObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					} catch (JSONException e) {
					}
					break;
				case 2:
					try {
						item.title.setText("权限");
						// Role 1 shows the administrator label, and any other value shows the
						// ordinary-relative label. A missing role leaves the recycled row's
						// earlier description text.
						item.description.setText(FamilyMemberDetailActivity.this.memberObj.getInt("role") == 1 ? "管理员":"普通亲");
					} catch (JSONException e) {
					}
					break;
				default:
					break;
				}
			}
			
			return view;
		}
		
		public final class InnerItem {
			public ImageView detail;
			public SmartImageView avatar;
			public TextView title;
			public TextView description;
		}
	}
}
