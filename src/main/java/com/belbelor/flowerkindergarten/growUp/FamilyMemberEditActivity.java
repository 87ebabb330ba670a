/*
 * Lets the user change one family member's relationship title, nickname and role, then posts them
 * to the server. The member arrives as a JSON string in the "member" extra and lives in memberObj;
 * each editor dialog writes into it, and loadInfo paints it back onto the screen on every resume.
 * onCreate fetches the list of allowed titles in the background, and the title picker does nothing
 * until that list has arrived. A successful save returns the updated member through the launching
 * intent with RESULT_OK and raises the static flag that makes the family list reload.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberEditActivity extends BaseActivity {
	
	/**
	 * Spinner shared by both network calls; it cannot be cancelled by the user, so only the
	 * response handlers close it.
	 */
	private ProgressDialog mpDialog = null;
	
	/**
	 * Working copy of the member: dialogs write into it, loadInfo reads from it, and the save
	 * result sends it back to the caller.
	 */
	public  JSONObject memberObj = null;
	
	private EditText relationshipEditText = null;
	private Button nicknameButton = null;
	private Button roleButton = null;
	
	/**
	 * Sent as "role" on save; 1 shows the admin label and any other value shows the ordinary
	 * member label.
	 */
	private int roleValue = 1;	//1-admin 2-member
	/**
	 * Title choices from the server; stays null unless loadRelationshipArray gets a "success"
	 * response.
	 */
	private JSONArray relationshipArray = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden on entry and resizes the layout when it does open.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_family_member_edit);
		
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.loading));
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		// saveFamilyMember sends this field's text, not memberObj's title, so a typed title is
		// what gets saved.
		relationshipEditText = (EditText) findViewById(R.id.relationship_button);
		nicknameButton = (Button) findViewById(R.id.nickname_button);
		roleButton = (Button) findViewById(R.id.role_button);
		
		
		memberObj = API.stringToJSONObject(getIntent().getStringExtra("member"));
		loadRelationshipArray();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the fields are rewritten from memberObj each time the screen
		// comes back to the foreground.
		loadInfo();
	}
	
	/**
	 * Posts token and deviceId and stores the returned "data" array. On a network failure, a
	 * non-200 status or a message other than "success", relationshipArray stays null.
	 */
	private void loadRelationshipArray(){
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_TITLES_RELATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
	
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(FamilyMemberEditActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								relationshipArray = API.stringToJSONArray(obj.getString("data"));
							}
						}
						else{
							// A response rejected by dueWithResponse is shown to the user as its
							// server message.
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached for every status code, so the spinner also closes on a non-200 reply.
				mpDialog.cancel();
			}
		});
	}
	
	/**
	 * A key missing from memberObj throws and stops the remaining setters; for example, with no
	 * "title" the role and nickname views keep their old text.
	 */
	public void loadInfo(){
		if(memberObj != null){
			try {
				relationshipEditText.setText(memberObj.getString("title"));
				roleValue = memberObj.getInt("role");
				roleButton.setText(roleValue == 1 ? "管理员" : "普通亲");
				nicknameButton.setText(memberObj.getString("nickname"));
			} catch (JSONException e) { }
		}
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * A missing "uid" or "stid" exits the try block early, so the title, nickname and role params
	 * after it are not added.
	 */
	public void saveFamilyMember(View v){
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		try {
			params.put("uid", memberObj.getInt("uid"));
			params.put("stid", memberObj.getInt("stid"));
			
			params.put("title", relationshipEditText.getText().toString());
			// An absent nickname is sent as an empty string rather than skipping the request.
			params.put("nickname", memberObj.has("nickname") ? memberObj.getString("nickname") : "");
			
			// Holds the value from loadInfo, or from editRole if the user picked a role since
			// then.
			params.put("role", roleValue);
		} catch (JSONException e) { }
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.MODIFY_RALATION, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(FamilyMemberEditActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								// FamilyMemberListActivity checks this flag in onResume to decide
								// whether to refetch its list.
								MyApplication.reloadFamilyMemberList = true;
								
								// Copies the saved title and role into memberObj so the returned
								// member matches what was posted.
								if(memberObj != null){
									memberObj.put("title", relationshipEditText.getText().toString());
									memberObj.put("role", roleValue);
								}
								
								// Reuses the launch intent as the result, replacing its "member"
								// extra with the updated JSON.
								Intent intent = getIntent();
								intent.putExtra("member", memberObj.toString());
								setResult(RESULT_OK, intent);
								
								back(null);
							}
							else{
								ToastShow(obj.getString("message"));
							}
						}
						else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mpDialog.cancel();
			}
		});
	}
	
	/**
	 * Builds a list dialog from relationshipArray. A pick writes the title into memberObj and
	 * calls loadInfo, which overwrites the text field with that title.
	 */
	public void editRelationship(View v){
		// Nothing to choose until loadRelationshipArray has succeeded.
		if(relationshipArray == null)
			return;
		try {
			CharSequence[] items = new CharSequence[relationshipArray.length()];
			
			for (int i=0; i<relationshipArray.length(); i++) {
				items[i] = relationshipArray.getString(i);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("孩子对您的称谓");
			builder.setItems(items, new  DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						if(memberObj != null){
							memberObj.put("title", relationshipArray.getString(which));
							loadInfo();
						}
					} catch (JSONException e){ }
				}
			});
			Dialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.setCancelable(true);
			
			dlg.show();
		} catch (JSONException e) { }
	}
	
	/**
	 * Opens a dialog prefilled with the current nickname. OK writes the text into memberObj and
	 * the button, so the next save sends it. Cancel only hides the keyboard.
	 */
	public void editNickname(View v){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_one, null);
		final EditText content = (EditText)dialogView.findViewById(R.id.edit_one);
		content.setHint("请输入昵称");
		try {
			content.setText(memberObj.getString("nickname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AlertDialog myDialog = new AlertDialog.Builder(this)
			.setTitle("昵称")
			.setView(dialogView)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The EditText is found again through the dialog window only to get its token
					// for hiding the keyboard.
					EditText titleEditText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					EditText titleEditText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					try {
						memberObj.put("nickname", titleEditText.getText().toString());
						nicknameButton.setText(titleEditText.getText());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			})
			.create();
		
		// Clearing these flags lets the dialog's EditText take focus and receive input;
		// SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog shows.
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}
	
	/**
	 * Offers two fixed choices. The pick updates roleValue, the button label and memberObj
	 * immediately, but the server only sees it on save.
	 */
	public void editRole(View v){
		CharSequence[] items = {"管理员", "普通亲"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("孩子对您的称谓");
		builder.setItems(items, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if(memberObj != null){
					// Item 0 maps to role 1 (admin) and item 1 to role 2 (member). The value is
					// local until saved; memberObj keeps it for loadInfo.
					roleValue = which+1;
					roleButton.setText(roleValue == 1 ? "管理员" : "普通亲");
					try {
						memberObj.put("role", roleValue);
					} catch (JSONException e) { }
				}
			}
		});
		Dialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		
		dlg.show();
	}
}
