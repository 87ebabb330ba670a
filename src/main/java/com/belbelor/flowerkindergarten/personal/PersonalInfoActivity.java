/*
 * Shows a user's profile: avatar, name, nickname, gender and mobile. With isMySelf true, the
 * default, it fills the form from MyApplication.userInfo and allows saving. Otherwise it disables
 * the inputs, hides save and fetches the profile of the "uid" extra. Saving posts to
 * MODIFY_INFORMATION; on success it patches the cached userInfo, raises reloadUserInfo and closes.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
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
import org.json.JSONObject;

/**
 * 个人信息
 * 无参数：自己的资料（取自 MyApplication.userInfo），可修改并通过 user/modify 保存；
 * isMySelf=false 且带 uid：他人的资料，通过 user/get 获取，只读。
 */
public class PersonalInfoActivity extends BaseActivity {
	private SmartImageView avatarImageView = null;
	private EditText nameEdit = null;
	private EditText nicknameEdit = null;
	private RadioButton maleRadio = null;
	private RadioButton femaleRadio = null;
	private TextView mobileTextView = null;
	private ProgressDialog mpDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		avatarImageView = (SmartImageView) findViewById(R.id.avatar);
		nameEdit = (EditText) findViewById(R.id.name);
		nicknameEdit = (EditText) findViewById(R.id.nickname);
		maleRadio = (RadioButton) findViewById(R.id.radio_male);
		femaleRadio = (RadioButton) findViewById(R.id.radio_female);
		mobileTextView = (TextView) findViewById(R.id.mobile);

		// A missing extra counts as viewing one's own profile.
		if (getIntent().getBooleanExtra("isMySelf", true)) {
			showInformation(MyApplication.userInfo);
		} else {
			// 他人资料只读
			nameEdit.setEnabled(false);
			nicknameEdit.setEnabled(false);
			maleRadio.setEnabled(false);
			femaleRadio.setEnabled(false);
			findViewById(R.id.save).setVisibility(View.GONE);
			// uid falls back to 0 when the extra is absent, and the request is still sent.
			doGetUserInformation(getIntent().getIntExtra("uid", 0));
		}
	}

	/**
	 * Does nothing for null. Gender "1" checks male and "2" checks female; anything else leaves
	 * both unchecked. optString turns a numeric gender into text, so the int 2 stored after saving
	 * still matches "2".
	 */
	public void showInformation(JSONObject info) {
		if (info == null)
			return;
		avatarImageView.setImageUrl(info.optString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default,
				MyApplication.mLoginManager.getAvatarMaskImage());
		nameEdit.setText(info.optString("name"));
		nicknameEdit.setText(info.optString("nickname"));
		maleRadio.setChecked("1".equals(info.optString("gender")));
		femaleRadio.setChecked("2".equals(info.optString("gender")));
		mobileTextView.setText(info.optString("mobile"));
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * 保存自己的资料
	 */
	public void save(View view) {
		// The name is trimmed and must not be empty; the nickname may be empty.
		String name = nameEdit.getText().toString().trim();
		if (name.length() == 0) {
			ToastShow(getString(R.string.name_error));
			return;
		}
		// Male gives 1, female gives 2, and neither gives 0. A 0 is treated as "not chosen", so no
		// gender is sent.
		int gender = maleRadio.isChecked() ? 1 : (femaleRadio.isChecked() ? 2 : 0);
		doModifyInformation(name, nicknameEdit.getText().toString().trim(), gender);
	}

	public void doModifyInformation(final String name, final String nickname, final int gender) {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("name", name);
		params.put("nickname", nickname);
		// Leaving gender out lets the server keep its current value. The same rule skips the
		// gender update in the cached userInfo.
		if (gender > 0)
			params.put("gender", gender);
		AsyncHttpClient client = new AsyncHttpClient();
		// On HTTP failure only the dialog is closed and the screen stays open.
		client.post(API.ROOT_URL + API.MODIFY_INFORMATION, params, new AsyncHttpResponseHandler() {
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
						if (API.dueWithResponse(PersonalInfoActivity.this, obj) && obj.getString("message").equals("success")) {
							// Writes the values just sent into the cached profile, so readers of
							// userInfo see them without a re-fetch. A null userInfo is skipped.
							if (MyApplication.userInfo != null) {
								MyApplication.userInfo.put("name", name);
								MyApplication.userInfo.put("nickname", nickname);
								if (gender > 0)
									MyApplication.userInfo.put("gender", gender);
							}
							// Raised even when userInfo was null, so other screens still get the
							// signal to refresh.
							MyApplication.reloadUserInfo = true;
							ToastShow(getString(R.string.personal_save_success));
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

	/**
	 * 获取他人资料
	 */
	public void doGetUserInformation(int uid) {
		// Uses the same endpoint as the logged-in user's profile, adding uid. The reply's data is
		// only displayed and is not stored in MyApplication.
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("uid", uid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler() {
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
						if (API.dueWithResponse(PersonalInfoActivity.this, obj) && obj.getString("message").equals("success")) {
							showInformation(obj.getJSONObject("data"));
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
