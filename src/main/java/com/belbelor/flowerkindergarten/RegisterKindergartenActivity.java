/*
 * Registers a new kindergarten with its leader account, then logs that leader in and opens the
 * main screen. On creation it loads a district table once; tapping the province, city or county
 * view opens a choice dialog built from that table and records the chosen ids. The SMS button
 * posts the phone number and, on success, runs a 60-second countdown that keeps the button
 * disabled. Submitting validates the fields in a fixed order and posts the school; success hands
 * the credentials to the shared login manager, whose reply reaches the listener set in onResume,
 * which then fetches user information before starting MainActivity. One progress dialog is shown
 * around each request and cancelled in its callbacks.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册园所界面
 */
public class RegisterKindergartenActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText schoolNameEditText = null;
	private EditText niceNameEditText = null;
	private EditText phoneEditText = null;
	private EditText passwordEditText = null;
	private EditText passwordConfirmEditText = null;
	private EditText registerCodeEditText = null;
	private EditText smsCodeEditText = null;
	private TextView provinceTextView = null;
	private TextView cityTextView = null;
	private TextView countyTextView = null;
	private ScrollView scrollView;
	private Button getSmsCodeButton = null;
	/**
	 * Filled only after school creation succeeds, so the login listener can pass the same
	 * credentials to savePreferences.
	 */
	private String username = "";
	private String password = "";

	/**
	 * -1 means nothing chosen yet; choosing a province resets cityId and countyId back to -1 in
	 * DialogShow.
	 */
	private int provinceId = -1;
	private int cityId = -1;
	private int countyId = -1;
	/**
	 * District table from doGetAddress: key "0" holds the provinces, and each other key is a
	 * parent's id as a string holding that parent's children, each with "did" and "dName". It
	 * stays null until the request succeeds, and DialogShow does nothing while it is null.
	 */
	private JSONObject addressData = null;

	private TimeCount time = null;

	private ProgressDialog mpDialog = null;

	private LoginManager.OnLoginListener loginListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_register);

		// Built on getParent(), the hosting activity, as is the choice dialog in DialogShow; the
		// same instance is reused by every request on this screen.
		mpDialog = new ProgressDialog(getParent());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		schoolNameEditText = (EditText) this.findViewById(R.id.school_name);
		registerCodeEditText = (EditText) this.findViewById(R.id.register_code);
		niceNameEditText = (EditText) this.findViewById(R.id.leader_name);
		smsCodeEditText = (EditText) this.findViewById(R.id.smsCode);
		phoneEditText = (EditText) this.findViewById(R.id.phone);
		passwordEditText = (EditText) this.findViewById(R.id.password);
		passwordConfirmEditText = (EditText) this
				.findViewById(R.id.password_confirm);
		getSmsCodeButton = (Button) this.findViewById(R.id.getSmsCode);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		provinceTextView = (TextView) this.findViewById(R.id.province);
		provinceTextView.setOnClickListener(this);
		cityTextView = (TextView) this.findViewById(R.id.city);
		cityTextView.setOnClickListener(this);
		countyTextView = (TextView) this.findViewById(R.id.county);
		countyTextView.setOnClickListener(this);

		// 60000 ms total with a tick every 1000 ms; onTick divides by 1000 with integer division,
		// so 59999 ms left shows as "59s".
		time = new TimeCount(60000, 1000);

		this.findViewById(R.id.deal).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(
								RegisterKindergartenActivity.this,
								AgreementActivity.class);
						RegisterKindergartenActivity.this.startActivity(intent);
					}
				});
		getSmsCodeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String phone = phoneEditText.getText().toString();
				// Only an empty phone number is rejected here; any other format is left to the
				// server.
				if (phone.length() != 0) {
					doSendSmsCode(phoneEditText.getText().toString());
				} else {
					ToastShow(getString(R.string.enter_phone_number));
				}
			}
		});
		// Checks run top to bottom and stop at the first failure with one toast, so the fields are
		// reported in this order. Province, city and county are checked by their displayed text,
		// not by the stored ids.
		this.findViewById(R.id.do_button).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (niceNameEditText.getText().toString().length() == 0) {
							ToastShow("请输入姓名");
						} else if (phoneEditText.getText().toString().length() == 0) {
							ToastShow("请输入手机号");
						} else if (smsCodeEditText.getText().toString().length() == 0) {
							ToastShow("请输入验证码");
						} else if (passwordEditText.getText().toString()
								.length() == 0) {
							ToastShow("请输入密码");
						} else if (!passwordConfirmEditText.getText().toString()
								.equals(
										passwordEditText.getText().toString())) {
							ToastShow("两次密码输入不一致");
						} else if (schoolNameEditText.getText().toString()
								.length() == 0) {
							ToastShow("请输入幼儿园名称");
						} else if (provinceTextView.getText().toString()
								.length() == 0
								|| cityTextView.getText().toString().length() == 0
								|| countyTextView.getText().toString()
										.length() == 0) {
							ToastShow("请输入幼儿园所在省市区");
						} else if (registerCodeEditText.getText().toString()
								.length() == 0) {
							ToastShow("请输入幼儿园注册邀请码");
						} else {
							doCreateSchool();
						}
					}
				});
		// Called by the login manager after doCreateSchool triggers doLogin. A "success" message
		// saves the credentials and loads user information; any other message is shown; a null
		// result clears the password field. A missing "message" key only prints the JSONException.
		loginListener = new LoginManager.OnLoginListener() {

			@Override
			public void login(JSONObject obj) {
				mpDialog.cancel();
				if (obj != null) {
					try {
						if (obj.getString("message").equals("success")) {
							savePreferences(username, password);
							doLoginUserInformation();
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastShow("error");
					passwordEditText.setText("");
				}
			}

		};

		doGetAddress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached only while this screen is in the foreground; onPause sets it back to null.
		MyApplication.mLoginManager.setLoginListener(loginListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.mLoginManager.setLoginListener(null);
	}

	public void back(View v) {
		// Backing out goes through the activity group rather than finishing this activity
		// directly.
		NormalActivityGroup.myGroup.finishFromSubActivity();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * 自定义倒计时类，点击获取验证码后开始倒计时
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			getSmsCodeButton.setText(getString(R.string.get_sms_code));
			getSmsCodeButton.setClickable(true);
			getSmsCodeButton.setBackgroundResource(R.drawable.button_bg);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button unclickable and greyed; onFinish restores its label,
			// clickability and background.
			getSmsCodeButton.setClickable(false);
			getSmsCodeButton.setText(millisUntilFinished / 1000 + "s");
			getSmsCodeButton.setBackgroundResource(R.drawable.button_disable_bg);
		}
	}

	/**
	 * 获取省市区
	 */
	public void doGetAddress() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_DISTRICT_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						// Non-200 replies are ignored apart from closing the dialog below.
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(
									data));
							try {
								if (API.dueWithResponse(
										RegisterKindergartenActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										// Stored only on success; without it the address dialogs
										// never open.
										addressData = obj.getJSONObject("data");
									} else {
										ToastShow(obj.getString("message"));
									}
								} else {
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
	 * 创建园所
	 */
	public void doCreateSchool() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("name", schoolNameEditText.getText().toString());
		// Sends the district ids chosen in DialogShow, while the analytics event below uses the
		// displayed names.
		params.put("province", provinceId);
		params.put("city", cityId);
		params.put("county", countyId);
		params.put("uName", niceNameEditText.getText().toString());
		params.put("mobile", phoneEditText.getText().toString());
		params.put("smsCode", smsCodeEditText.getText().toString());
		params.put("regCode", registerCodeEditText.getText().toString());
		params.put("password", passwordEditText.getText().toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CREATE_SCHOOL, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						// The dialog is closed before parsing, since doLogin below may show its
						// own progress and the listener cancels it again.
						mpDialog.cancel();
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(
									data));
							try {
								if (API.dueWithResponse(
										RegisterKindergartenActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										// Credentials are read from the fields when the reply
										// arrives and kept for the login listener, which saves
										// them once login succeeds.
										username = phoneEditText.getText()
												.toString();
										password = passwordEditText.getText()
												.toString();
										MyApplication.mLoginManager.doLogin(
												username, password);

										// Analytics event with the school name and the region
										// names as shown on screen.
										HashMap<String, String> schoolMap = new HashMap<String, String>();
										schoolMap.put("name",
												schoolNameEditText.getText()
														.toString());
										schoolMap.put("province",
												provinceTextView.getText()
														.toString());
										schoolMap.put("city", cityTextView
												.getText().toString());
										schoolMap.put("county", countyTextView
												.getText().toString());

										MobclickAgent.onEvent(
												RegisterKindergartenActivity.this,
												"SCHOOL_COUNT", schoolMap);

										// The leader event is sent with an empty attribute map.
										HashMap<String, String> leaderMap = new HashMap<String, String>();

										MobclickAgent.onEvent(
												RegisterKindergartenActivity.this,
												"LEADER_COUNT", leaderMap);
									} else {
										ToastShow(obj.getString("message"));
									}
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
	 * 请求验证码
	 * 
	 * @param mobile 手机号码
	 */
	public void doSendSmsCode(String mobile) {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("template", "2");
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.SEND_SMS_CODE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						mpDialog.cancel();
						if (stateCode == 200) {
							JSONObject obj = API.stringToJSONObject(new String(
									data));
							try {
								if (API.dueWithResponse(
										RegisterKindergartenActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										// The countdown starts only after the server reports
										// success, so a failed request leaves the button usable at
										// once.
										time.start();
									} else {
										ToastShow(obj.getString("message"));
									}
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
	 * 省市区选择对话框
	 * 
	 * @param index 0 选择省, 1 选择市, 其他 选择区
	 */
	public void DialogShow(final int index) {
		// Without the district table there is nothing to list, so the tap is ignored.
		if (addressData == null) {
			return;
		}
		String[] groups = null;
		try {
			JSONArray array = null;
			// Level 0 reads the province list; level 1 reads the list keyed by provinceId, level 2
			// the list keyed by cityId. Example: opening the city dialog before any province asks
			// for key "-1"; getJSONArray throws, the exception is caught, groups stays null and no
			// dialog opens.
			if (index == 0) {
				array = addressData.getJSONArray("0");
			} else if (index == 1) {
				array = addressData.getJSONArray(String.valueOf(provinceId));
			} else {
				array = addressData.getJSONArray(String.valueOf(cityId));
			}
			if (array != null) {
				groups = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					groups[i] = array.getJSONObject(i).getString("dName");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (groups != null) {
			// Item 0 starts selected; a tap on any item applies it and dismisses the dialog.
			AlertDialog myDialog = new AlertDialog.Builder(getParent())
					.setTitle(getString(R.string.please_choose))
					.setSingleChoiceItems(groups, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									try {
										// The chosen entry is read again from the same array by
										// its position, which matches the order used to build the
										// list.
										if (index == 0) {
											// Changing the province clears the city and county ids
											// and texts, so lower levels must be chosen again from
											// the new province.
											cityId = -1;
											countyId = -1;
											provinceId = addressData
													.getJSONArray("0")
													.getJSONObject(which)
													.getInt("did");
											provinceTextView
													.setText(addressData
															.getJSONArray("0")
															.getJSONObject(which)
															.getString("dName"));
											cityTextView.setText("");
											countyTextView.setText("");
										} else if (index == 1) {
											cityId = addressData
													.getJSONArray(
															String.valueOf(provinceId))
													.getJSONObject(which)
													.getInt("did");
											cityTextView
													.setText(addressData
															.getJSONArray(
																	String.valueOf(provinceId))
															.getJSONObject(which)
															.getString("dName"));
											// A new city clears the county text, which the submit
											// check then requires to be filled again.
											countyTextView.setText("");
										} else {
											countyId = addressData
													.getJSONArray(
															String.valueOf(cityId))
													.getJSONObject(which)
													.getInt("did");
											countyTextView
													.setText(addressData
															.getJSONArray(
																	String.valueOf(cityId))
															.getJSONObject(which)
															.getString("dName"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).create();
			myDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Maps the three address views to levels 0, 1 and 2 of DialogShow.
		switch (v.getId()) {
		case R.id.province:
			DialogShow(0);
			break;
		case R.id.city:
			DialogShow(1);
			break;
		case R.id.county:
			DialogShow(2);
			break;
		}
	}

	/**
	 * 获取登录用户信息
	 */
	public void doLoginUserInformation() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		// Sends the token and device id held in MyApplication after the login reply.
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(
								RegisterKindergartenActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								// The returned user data and its role are stored globally for
								// later screens.
								MyApplication.userInfo = obj
										.getJSONObject("data");
								MyApplication.ROLE = obj.getJSONObject("data")
										.getInt("role");
								Intent intent = new Intent(
										RegisterKindergartenActivity.this,
										MainActivity.class);
								RegisterKindergartenActivity.this
										.startActivity(intent);
								// Finishes the whole activity group, so this screen is not on the
								// stack after MainActivity starts. A reply whose message is not
								// "success" ends without a toast.
								NormalActivityGroup.myGroup.finish();
							}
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
