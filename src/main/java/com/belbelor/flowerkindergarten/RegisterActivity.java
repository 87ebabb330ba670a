/*
 * Registration and password-reset screen, run as a child of NormalActivityGroup. The "mode" extra
 * chooses the title, the visible fields and the SMS template. The SMS button posts the phone
 * number and, on success, starts a 60-second countdown; the main button validates the form, then
 * asks LoginManager to register or reset. Results arrive through listeners attached in onResume
 * and removed in onPause. A successful registration chains into login, then a user-info fetch,
 * then CreateChildActivity in the same group, while a successful reset pops back to login.
 */
package com.belbelor.flowerkindergarten;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长注册 / 找回密码界面（NormalActivityGroup 的子页面）
 * mode 0: 注册家长账号；mode 1: 重置忘记的密码
 */
public class RegisterActivity extends BaseActivity {
	/**
	 * Read from the "mode" extra, defaulting to registration. It decides the layout, the
	 * validation rules, the request that is sent and the SMS template.
	 */
	public static final int MODE_REGISTER = 0;
	public static final int MODE_RESET = 1;

	/** 短信模板：注册 / 重置密码 */
	private static final String SMS_TEMPLATE_REGISTER = "1";
	private static final String SMS_TEMPLATE_RESET = "3";

	private EditText nameEditText = null;
	private EditText phoneEditText = null;
	private EditText smsCodeEditText = null;
	private EditText passwordEditText = null;
	private EditText passwordConfirmEditText = null;
	private RadioButton femaleRadioButton = null;
	private Button getSmsCodeButton = null;
	/**
	 * Filled when the form is submitted. The register listener reuses them to log in, and the
	 * login listener saves them to preferences.
	 */
	private String username = "";
	private String password = "";
	private int mode = MODE_REGISTER;

	/**
	 * Created once in onCreate and restarted on each successful SMS request. It is cancelled in
	 * onDestroy so it stops updating the button after the screen is gone.
	 */
	private TimeCount time = null;

	private ProgressDialog mpDialog = null;

	private LoginManager.OnRegisterListener registerListener = null;
	private LoginManager.OnLoginListener loginListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mode = getIntent().getIntExtra("mode", MODE_REGISTER);

		// Built on getParent(), the hosting group, so the dialog attaches to the group's window
		// rather than to this embedded child.
		mpDialog = new ProgressDialog(getParent());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		// Not cancelable, so the spinner stays up until a request callback calls cancel().
		mpDialog.setCancelable(false);

		nameEditText = (EditText) findViewById(R.id.name);
		femaleRadioButton = (RadioButton) findViewById(R.id.radioButton_female);
		phoneEditText = (EditText) findViewById(R.id.phone);
		smsCodeEditText = (EditText) findViewById(R.id.smsCode);
		passwordEditText = (EditText) findViewById(R.id.password);
		passwordConfirmEditText = (EditText) findViewById(R.id.password_confirm);
		getSmsCodeButton = (Button) findViewById(R.id.getSmsCode);
		Button doButton = (Button) findViewById(R.id.do_button);

		// Reset mode hides the name row and the agreement link, and validation then skips the name
		// check.
		if (mode == MODE_RESET) {
			((TextView) findViewById(R.id.title)).setText(R.string.find_password);
			doButton.setText(R.string.find_password);
			findViewById(R.id.name_layout).setVisibility(View.GONE);
			findViewById(R.id.deal).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.title)).setText(R.string.register_account);
			doButton.setText(R.string.register_account);
			findViewById(R.id.deal).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
					RegisterActivity.this.startActivity(intent);
				}
			});
		}

		// 60000 ms in total with 1000 ms ticks, so the button shows the remaining whole seconds,
		// such as 59s or 58s, until onFinish.
		time = new TimeCount(60000, 1000);

		getSmsCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phone = phoneEditText.getText().toString();
				// Only emptiness is checked here; the number's format is left to the server.
				if (phone.length() != 0) {
					doSendSmsCode(phone);
				} else {
					ToastShow(getString(R.string.enter_phone_number));
				}
			}
		});

		doButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in this order and stop at the first failure. The confirm field must
				// equal the password exactly, with no trimming.
				if (mode == MODE_REGISTER && nameEditText.getText().toString().length() == 0) {
					ToastShow("请输入姓名");
				} else if (phoneEditText.getText().toString().length() == 0) {
					ToastShow("请输入手机号");
				} else if (smsCodeEditText.getText().toString().length() == 0) {
					ToastShow("请输入验证码");
				} else if (passwordEditText.getText().toString().length() == 0) {
					ToastShow("请输入密码");
				} else if (!passwordConfirmEditText.getText().toString()
						.equals(passwordEditText.getText().toString())) {
					ToastShow("两次密码输入不一致");
				} else {
					username = phoneEditText.getText().toString();
					password = passwordEditText.getText().toString();
					String smsCode = smsCodeEditText.getText().toString();
					mpDialog.show();
					// The dialog opened above is closed only by the matching listener callback.
					if (mode == MODE_RESET) {
						MyApplication.mLoginManager.doResetPassword(username, password, smsCode);
					} else {
						// 1 爸爸 / 2 妈妈
						int gender = femaleRadioButton.isChecked() ? 2 : 1;
						// 这里注册的是家长账号
						MyApplication.ROLE = 16;
						// The name is sent untrimmed, exactly as typed.
						MyApplication.mLoginManager.doRegister(username, password, smsCode,
								gender, nameEditText.getText().toString());
					}
				}
			}
		});

		// Shared by register and reset. A null object means the request failed; message "success"
		// moves on; any other message is shown to the user.
		registerListener = new LoginManager.OnRegisterListener() {
			@Override
			public void register(JSONObject obj) {
				mpDialog.cancel();
				if (obj != null) {
					try {
						if (obj.getString("message").equals("success")) {
							// 注册成功后直接登录
							mpDialog.show();
							// Reuses the credentials kept at submit time. The dialog reopened just
							// above stays up until loginListener cancels it.
							MyApplication.mLoginManager.doLogin(username, password);
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastShow(getString(R.string.request_failed));
				}
			}

			@Override
			public void resetPassword(JSONObject obj) {
				mpDialog.cancel();
				if (obj != null) {
					try {
						if (obj.getString("message").equals("success")) {
							ToastShow(getString(R.string.reset_password_success));
							// Pops this screen so the login page below it shows again.
							NormalActivityGroup.myGroup.finishFromSubActivity();
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastShow(getString(R.string.request_failed));
				}
			}
		};

		// On "success" it stores the credentials with remember=true, then fetches the user
		// profile. That fetch posts MyApplication.token and DEVICEID as they stand when it runs.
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
					ToastShow(getString(R.string.init_failed));
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both listeners sit on the shared LoginManager. Setting them here and clearing them in
		// onPause keeps them registered only while this screen is resumed.
		MyApplication.mLoginManager.setRegisterListener(registerListener);
		MyApplication.mLoginManager.setLoginListener(loginListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.mLoginManager.setRegisterListener(null);
		MyApplication.mLoginManager.setLoginListener(null);
	}

	@Override
	protected void onDestroy() {
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}

	public void back(View v) {
		// Pops through the group rather than calling finish(), because this screen lives in the
		// group's child stack.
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
			// Restores the label, clickability and normal background once the 60 seconds are up.
			getSmsCodeButton.setText(getString(R.string.get_sms_code));
			getSmsCodeButton.setClickable(true);
			getSmsCodeButton.setBackgroundResource(R.drawable.button_bg);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button disabled and greyed. The label is whole seconds left; for
			// example, 42300 ms shows "42s".
			getSmsCodeButton.setClickable(false);
			getSmsCodeButton.setText(millisUntilFinished / 1000 + "s");
			getSmsCodeButton.setBackgroundResource(R.drawable.button_disable_bg);
		}
	}

	/**
	 * 请求验证码
	 *
	 * @param mobile 手机号码
	 */
	public void doSendSmsCode(String mobile) {
		// Posts the mobile number and the template to the SMS endpoint. Only a reply of message
		// "success" starts the countdown. An HTTP failure shows request_failed, while a non-200
		// reply only closes the dialog.
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		// Reset mode uses the reset template; every other mode uses the registration template.
		params.put("template", mode == MODE_RESET ? SMS_TEMPLATE_RESET : SMS_TEMPLATE_REGISTER);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.SEND_SMS_CODE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
				ToastShow(getString(R.string.request_failed));
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						// dueWithResponse is consulted before the message is read. Any outcome
						// other than both passing shows the server's message.
						if (API.dueWithResponse(RegisterActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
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
	 * 获取登录用户信息，然后创建宝宝
	 */
	public void doLoginUserInformation() {
		// Fetches the logged-in user's profile with the token and device id. On success, data goes
		// into MyApplication.userInfo and ROLE becomes data.role, replacing the 16 set before
		// registering. CreateChildActivity is then opened in REGISTER_MODE.
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
				ToastShow(getString(R.string.request_failed));
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(RegisterActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								MyApplication.userInfo = obj.getJSONObject("data");
								MyApplication.ROLE = obj.getJSONObject("data").getInt("role");
								Intent intent = new Intent(RegisterActivity.this, CreateChildActivity.class);
								intent.putExtra("mode", CreateChildActivity.REGISTER_MODE);
								// Pushed under the id "CreateChildActivity" above this screen in
								// the group's stack.
								NormalActivityGroup.myGroup.startSubActivity("CreateChildActivity", intent);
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
}
