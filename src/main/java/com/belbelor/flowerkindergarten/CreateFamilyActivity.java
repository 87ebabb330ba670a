/*
 * Lets a user join a family group either by sending an invitation or by accepting one with a code.
 * onCreate reads the "mode" extra to choose which panels show, wires the tab, share and complete
 * buttons, and then starts two posts. One post fills the relationship-title list. The other
 * fetches the user's own invite code together with the SMS and WeChat share payloads. Those
 * responses are kept in fields that the click handlers read later, so the share buttons do nothing
 * until the code load has succeeded. A successful invite or accept post closes the activity.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatHelper;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.view.SegmentedGroup;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFamilyActivity extends BaseActivity {
	/**
	 * Spinner that every server call in this class shows, and that each success or failure
	 * callback cancels.
	 */
	private ProgressDialog mpDialog = null;
	private TextView myInviteCode = null;
	private EditText inviteCodeEdit = null;
	private EditText inviteNicknameEdit = null;
	private EditText inviteRelationshipEdit = null;
	/**
	 * Launch mode taken from the "mode" extra: 2 shows the invite/accept tabs, 0 shows invite
	 * only, 3 shows accept only, and it is -1 when the extra is absent.
	 */
	private int mode = -1;
	/**
	 * Decides whether the complete button sends an invite or binds with a code; the tabs and mode
	 * 3 set it.
	 */
	private boolean isInvite = true;
	/**
	 * Own invite code from the latest code load; if the server sends the literal text "null", it
	 * is shown as empty.
	 */
	private String inviteCode = "";
	/**
	 * Share payloads from the code response; both stay null until that load succeeds, and the
	 * share buttons check for null.
	 */
	private JSONObject smsObj = null;
	private JSONObject weixinObj = null;
	/**
	 * Titles returned by the server; the first entry pre-fills the relationship field, and the
	 * picker dialog lists all of them.
	 */
	private JSONArray relationshipArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_family);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		inviteNicknameEdit = (EditText)findViewById(R.id.invite_nickname_edit);
		inviteRelationshipEdit = (EditText)findViewById(R.id.invite_relationship_edit);
		inviteCodeEdit = (EditText)findViewById(R.id.invite_code_edit);
		myInviteCode = (TextView)findViewById(R.id.my_invite_code);
		mode = getIntent().getIntExtra("mode", -1);
        // Any mode other than 2, 0 or 3 leaves the layout's default visibility apart from the tint
        // below.
        if(mode == 2){
    		findViewById(R.id.title).setVisibility(View.GONE);
    		findViewById(R.id.family_segment).setVisibility(View.VISIBLE);
            findViewById(R.id.complete_text).setVisibility(View.GONE);
            findViewById(R.id.refresh).setVisibility(View.VISIBLE);
        } else if (mode == 0) {
    		findViewById(R.id.title).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.title)).setText(R.string.send_invite);
    		findViewById(R.id.family_segment).setVisibility(View.GONE);
            findViewById(R.id.complete_text).setVisibility(View.GONE);
            findViewById(R.id.refresh).setVisibility(View.VISIBLE);
        } else if (mode == 3) {
    		findViewById(R.id.title).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.title)).setText(R.string.accept_invite);
    		findViewById(R.id.family_segment).setVisibility(View.GONE);
    		// Mode 3 has no tabs, so the accept panel is forced on here and isInvite is cleared to
    		// match it.
    		isInvite = false;
    		findViewById(R.id.invite_accept).setVisibility(View.VISIBLE);
    		findViewById(R.id.invite_send).setVisibility(View.GONE);
            findViewById(R.id.complete_text).setVisibility(View.VISIBLE);
            findViewById(R.id.refresh).setVisibility(View.GONE);
        }
		((SegmentedGroup)findViewById(R.id.family_segment)).setTintColor(Color.WHITE, Color.DKGRAY);
		findViewById(R.id.invite_radio).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tab handler keeps isInvite and the visible panels in step; refresh shows
				// only on the invite side and complete only on the accept side.
				isInvite = true;
        		findViewById(R.id.invite_send).setVisibility(View.VISIBLE);
        		findViewById(R.id.invite_accept).setVisibility(View.GONE);
        		findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                findViewById(R.id.complete_text).setVisibility(View.GONE);
			}
    	});
		findViewById(R.id.accept_radio).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isInvite = false;
        		findViewById(R.id.invite_accept).setVisibility(View.VISIBLE);
        		findViewById(R.id.invite_send).setVisibility(View.GONE);
                findViewById(R.id.complete_text).setVisibility(View.VISIBLE);
                findViewById(R.id.refresh).setVisibility(View.GONE);
			}
    	});
		findViewById(R.id.invite_wechat).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(weixinObj != null) {
					try {
						// The SDK is initialised on every tap before the WeChat platform is
						// fetched; if a key is missing from weixinObj, JSONException drops the
						// share without notice.
						ShareSDK.initSDK(CreateFamilyActivity.this);
						WechatHelper.ShareParams sp = new Wechat.ShareParams();
						sp.title = weixinObj.getString("title");
						sp.text = weixinObj.getString("content");
						// The same "image" value is passed as both the local path and the URL.
						sp.imagePath = weixinObj.getString("image");
						sp.imageUrl = weixinObj.getString("image");
						sp.url = weixinObj.getString("url");
						sp.setShareType(Platform.SHARE_WEBPAGE);
						Platform plat = ShareSDK.getPlatform(Wechat.NAME);
						plat.share(sp);
					} catch (JSONException e) {
					}
				}
			}
		});
		findViewById(R.id.invite_msg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(smsObj != null) {
					try {
						// An "smsto:" URI with no number opens a messaging app with the body
						// filled in and leaves the recipient for the user.
						Uri smsToUri = Uri.parse("smsto:");
						Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
						intent.putExtra("sms_body", CreateFamilyActivity.this.smsObj.getString("content"));
						startActivity(intent);
					} catch (JSONException e) {
					}
				}
			}
		});
		findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The one field holds a phone number in invite mode and an invite code in accept
				// mode; empty input sends nothing.
				String phoneNum = inviteCodeEdit.getText().toString();
				if(isInvite) {
					if(phoneNum.length() != 0){
						doSendInvite(phoneNum, "1");
					}
				} else {
					if(phoneNum.length() != 0){
						doSendAccept(phoneNum);
					}
				}
			}
    	});
		// Both loads share one dialog, so the first response to arrive cancels it even if the
		// other is still pending.
		loadRelationshipArray();
		loadCodeData(false);
	}
	private void loadRelationshipArray() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_TITLES_RELATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if(stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						// When dueWithResponse returns false, the server message is toasted; when
						// it returns true but the message is not "success", nothing happens.
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)) {
							if(obj.getString("message").equals("success")) {
								relationshipArray = API.stringToJSONArray(obj.getString("data"));
								// Pre-selects the first title; an empty array throws, the
								// exception is caught below, and the field keeps its earlier text.
								inviteRelationshipEdit.setText(relationshipArray.getString(0));
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	private void loadCodeData(final boolean update) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		// Sends update 1 when called from refresh and 0 on the first load.
		params.put("update", update?1:0);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_INVITED_CODE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				try {
					if(stateCode == 200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)) {
							if(obj.getString("message").equals("success")) {
								inviteCode = obj.getJSONObject("data").getString("code");
								// Label text followed by the code, so code "AB12" shows as the
								// label plus "AB12"; a null code or the text "null" leaves only
								// the label.
								myInviteCode.setText(String.format("%s%s", getString(R.string.my_invite_code), (inviteCode!=null && !inviteCode.equalsIgnoreCase("null")?inviteCode:"")));
								// sms and weixin are read after the code, so if either is missing
								// the exception is swallowed and the code label is already
								// updated.
								smsObj = obj.getJSONObject("data").getJSONObject("sms");
								weixinObj = obj.getJSONObject("data").getJSONObject("weixin");
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					}
				} catch(Exception e) {
				}
			}
		});
	}
	public void relationshipEdit(View v) {
		//选择身份
		try {
			// Copies the titles into the CharSequence array that setItems needs; the tapped index
			// maps back to the same position in relationshipArray.
			CharSequence[] items = new CharSequence[relationshipArray.length()];
			for(int i = 0;i < relationshipArray.length();i++) {
				items[i] = relationshipArray.getString(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("孩子对您的称谓");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						inviteRelationshipEdit.setText(CreateFamilyActivity.this.relationshipArray.getString(which));
					} catch (JSONException e) {
					}
				}
			});
			Dialog dlg = builder.create();
			// The title picker can be dismissed by an outside touch or by back, which leaves the
			// field unchanged.
			dlg.setCanceledOnTouchOutside(true);
			dlg.setCancelable(true);
			dlg.show();
		} catch (JSONException e) {
		}
	}
	/**
	 * Back press is routed through back(), so both simply finish the activity.
	 */
	public void onBackPressed(){
		back(null);
    }
	public void back(View view){
		finish();
	};
	/**
	 * Asks the server for a renewed code (update=1); the response replaces the label and both
	 * share payloads.
	 */
	public void refresh(View view){
    	loadCodeData(true);
    }
    /**
     * Posts the mobile number with the given type; on success it hides the keyboard, toasts, and
     * finishes, and otherwise it toasts the server message.
     */
    public void doSendInvite(final String mobile, String type){
    	RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("mobile", mobile);
		params.put("type", type);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.SEND_INVITED, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				try {
					if(stateCode == 200){
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)) {
							if(obj.getString("message").equals("success")){
								((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
								ToastShow(getString(R.string.invite_passed));
								CreateFamilyActivity.this.finish();
							} else {
								ToastShow(obj.getString("message"));
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					}
				} catch(Exception e){}
			}
		});
    }
    /**
     * Binds this user with an invite code, sending the chosen title and nickname from the two edit
     * fields.
     */
    public void doSendAccept(final String code){
    	RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("code", code);
		params.put("title", inviteRelationshipEdit.getText().toString());
		params.put("nickname", inviteNicknameEdit.getText().toString());
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.BIND_RELATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				try {
					if(stateCode == 200){
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(CreateFamilyActivity.this, obj)) {
							if(obj.getString("message").equals("success")){
								((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
								// Raises the static reloadChildList flag only after a successful
								// bind, just before the activity closes.
								MyApplication.reloadChildList = true;
								CreateFamilyActivity.this.finish();
							} else {
								ToastShow(obj.getString("message"));
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					}
				} catch(Exception e){}
			}
		});
    }
}
