/*
 * Shows, and optionally edits, a kindergarten's name, phone, address and description. onCreate
 * fills the four fields from the JSON string in the "obj" extra. The fields and the complete
 * button are enabled only when "isChange" is true. complete requires a name, then posts all four
 * trimmed fields with the session token and device id. A "success" reply sets
 * MyApplication.reloadModifyKindergartenInfo and closes the screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 幼儿园联系信息（园名、电话、地址、简介）
 * obj：school/get 的 data；isChange 为 true 时可编辑，通过 school/modify 保存。
 */
public class KindergartenModifyActivity extends BaseActivity {
	private EditText nameEdit = null;
	private EditText telEdit = null;
	private EditText addressEdit = null;
	private EditText descriptionEdit = null;
	private ProgressDialog mpDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_modify);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		nameEdit = (EditText) findViewById(R.id.name);
		telEdit = (EditText) findViewById(R.id.tel);
		addressEdit = (EditText) findViewById(R.id.address);
		descriptionEdit = (EditText) findViewById(R.id.description);

		// A null parse result leaves the fields as the layout defines them. For a missing key,
		// optString yields "".
		JSONObject detailObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
		if (detailObj != null) {
			nameEdit.setText(detailObj.optString("name"));
			telEdit.setText(detailObj.optString("tel"));
			addressEdit.setText(detailObj.optString("address"));
			descriptionEdit.setText(detailObj.optString("description"));
		}

		// Without the extra the screen is read-only, and the complete button is removed from the
		// layout with GONE.
		boolean isChange = getIntent().getBooleanExtra("isChange", false);
		nameEdit.setEnabled(isChange);
		telEdit.setEnabled(isChange);
		addressEdit.setEnabled(isChange);
		descriptionEdit.setEnabled(isChange);
		findViewById(R.id.complete).setVisibility(isChange ? View.VISIBLE : View.GONE);
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	public void complete(View view) {
		// Only the name is required. Phone, address and description are sent trimmed even when
		// they are empty.
		String name = nameEdit.getText().toString().trim();
		if (name.length() == 0) {
			ToastShow(getString(R.string.name_error));
			return;
		}
		doModifyKindergarten(name, telEdit.getText().toString().trim(), addressEdit.getText().toString().trim(),
				descriptionEdit.getText().toString().trim());
	}

	public void doModifyKindergarten(String name, String tel, String address, String description) {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("name", name);
		params.put("tel", tel);
		params.put("address", address);
		params.put("description", description);
		AsyncHttpClient client = new AsyncHttpClient();
		// On HTTP failure only the dialog is closed; no message is shown.
		client.post(API.ROOT_URL + API.MODIFY_KINDERGARTEN, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						// Both conditions must hold. Any other reply shows the server's message
						// and keeps the screen open.
						if (API.dueWithResponse(KindergartenModifyActivity.this, obj) && obj.getString("message").equals("success")) {
							MyApplication.reloadModifyKindergartenInfo = true;
							finish();
						} else {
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
