/*
 * Wraps the account HTTP calls (login, logout, registration and password reset). Each one posts
 * form parameters to a URL built from API.ROOT_URL and reports the parsed JSON, or null when the
 * request fails, to a listener held in a field. Listeners are read when the response arrives, so
 * they must be set before then, either through the setters or, for login, by doAutoLogin. A
 * successful login records the phone number, stores the token in MyApplication and sets the
 * app-wide reload flags. A successful logout clears the number, and isLogin derives the logged-in
 * state from that number alone.
 */
package com.belbelor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Login Manager: 用于登录、注册、退出登录等功能
 * 
 */
public class LoginManager {
	/**
	 * Used to decode the avatar mask and passed to API.dueWithResponse when each response is
	 * handled.
	 */
	private Context mContext;
	
	/** 用于显示用户头像的图片蒙板 */
	private Bitmap avatarMaskImage = null;
	
	/**
	 * Zero means not logged in; on login it is set from the username parsed as a long, so username
	 * "12345" stores 12345.
	 */
	private long userPhoneNumber = 0;
	
	/** 用于登录、注销、注册结果回调 */
	private OnLoginListener loginListener;
	/**
	 * Receives doLogout results; while null, those results are dropped.
	 */
	private OnLogoutListener logoutListener;
	private OnRegisterListener registerListener;
	
	public interface OnLoginListener {
		/**
		 * 登录结果回调
		 * 
		 * @param data HTTP响应结果
		 */
		public void login(JSONObject data);
	}
	
	public interface OnLogoutListener {
		/**
		 * 注销结果回调
		 * @param data HTTP响应结果
		 */
		public void logout(JSONObject data);
	}
	
	public interface OnRegisterListener {
		/**
		 * 注册结果回调
		 * 
		 * @param data HTTP响应结果
		 */
		public void register(JSONObject data);
		/**
		 * Called by doResetPassword with the parsed response, or with null when the request fails.
		 */
		public void resetPassword(JSONObject data);
	}

	public LoginManager(Context context) {
		mContext = context;
		// Decoded once at construction, so every caller of getAvatarMaskImage receives this same
		// Bitmap.
		avatarMaskImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_mask);
	}
	
	public Bitmap getAvatarMaskImage() {
		return avatarMaskImage;
	}
	
	/**
	 * 尝试自动登录
	 * 
	 * @param listener 登录结果回调
	 */
	public boolean doAutoLogin(OnLoginListener listener) {
		// Credentials and the remember flag come from the app-wide SharedPreferences; missing keys
		// default to empty strings and false.
		String username = MyApplication.mSharedPreferences.getString("username", "");
		String password = MyApplication.mSharedPreferences.getString("password", "");
		boolean remember = MyApplication.mSharedPreferences.getBoolean("remember", false);
		
		// Auto-login runs only when remember is set and both stored strings are non-empty;
		// otherwise false is returned, the listener is not stored and no callback fires.
		if(remember && username.length() > 0 && password.length() > 0) {
			loginListener = listener;
			doLogin(username, password);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 登录
	 * 
	 * @param username 用户名
	 * @param password 密码
	 */
	public void doLogin(final String username, final String password) {
		// If app init has not finished, init is started and this method calls itself again from
		// onInitComplete with the same credentials; an init error reports null to the login
		// listener.
		if(!MyApplication.mAppInitManager.isAppInitComplete()) {
			MyApplication.mAppInitManager.doInit(false, 
			new AppInitManager.OnAppInitListener() {
				@Override
				public void onInitComplete(int init_state) {
					doLogin(username, password);
				}

				@Override
				public void onInitError(String err) {
					if(loginListener != null) {
						loginListener.login(null);
					}
				}
			});
			// Returning here means no request is sent until init has completed.
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("appId", MyApplication.APPID);
		params.put("mobile", username);
		params.put("password", password);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_URL, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A success callback with any status other than 200 falls through without calling
				// the listener.
				if(statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					
					try {
						// The message field is checked only when dueWithResponse accepts the
						// response; any message other than "success" resets the stored number to
						// zero.
						if(API.dueWithResponse(mContext, retObj)) {
							if(retObj.getString("message").equals("success")) {
								// A non-numeric username makes parseLong throw; the catch below
								// handles it, the token is left unchanged, and the listener is
								// still called with retObj.
								userPhoneNumber = Long.parseLong(username);
								
								MyApplication.token = retObj.getJSONObject("data").getString("token");

								//初始化数据
								MyApplication.mDataSyncManager.initData();
						        
								//需要向服务端请求相关数据
								MyApplication.reloadGrowData = false;
								MyApplication.reloadUserInfo = true;
								MyApplication.reloadChildInfo = true;
								MyApplication.reloadChildList = false;
								MyApplication.reloadClassList = true;
								MyApplication.reloadTeacherList = true;
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadMealList = true;
								MyApplication.reloadNoticeList = false;
								MyApplication.reloadPhotoList = false;
								MyApplication.reloadNoticeInfo = false;
								MyApplication.reloadKindergartenInfo = false;
								MyApplication.reloadModifyKindergartenInfo = false;
								MyApplication.reloadFamilyMemberList = true;
							}
							else {
								userPhoneNumber = 0;
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					// This runs whether the response was accepted, rejected or threw, so the
					// caller must inspect retObj itself.
					if(loginListener != null) {
						loginListener.login(retObj);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(loginListener != null) {
					// A transport failure is reported as null rather than as an error object.
					loginListener.login(null);
				}
			}
		});
	}
	
	/**
	 * 注销
	 */
	public void doLogout() {
		RequestParams params = new RequestParams();
		// Logout identifies the session by the token saved during login.
		params.put("token", MyApplication.token);
	    params.put("deviceId", MyApplication.DEVICEID);
		
	    AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGOUT_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					
					if(API.dueWithResponse(mContext, retObj)) {
						// The number is cleared whenever dueWithResponse accepts the response; the
						// message field is not consulted here, and isLogin then returns false.
						userPhoneNumber = 0;
					}
					if(logoutListener != null) {
						logoutListener.logout(retObj);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(logoutListener != null) {
					logoutListener.logout(null);
				}
			}
		});
	}
	
	/**
	 * 注册
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @param smsCode 短信验证码
	 * @param gender 性别
	 * @param name 真实姓名
	 */
	public void doRegister(String username, String password, String smsCode, int gender, String name) {
		RequestParams params = new RequestParams();
		// Registration sends ROLE where the other calls send APPID, and it sends gender as an int.
		params.put("role", MyApplication.ROLE);
		params.put("mobile", username);
		params.put("password", password);
		params.put("smsCode", smsCode);
		params.put("gender", gender);
		params.put("name", name);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.REGISTER_URL, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					
					// The return value is ignored; the register listener receives retObj either
					// way.
					API.dueWithResponse(mContext, retObj);
					if(registerListener != null) {
						registerListener.register(retObj);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(registerListener != null) {
					registerListener.register(null);
				}
			}
		});
	}
	
	/**
	 * Posts a password reset that carries the SMS code; results go to the register listener's
	 * resetPassword method, not to a separate listener.
	 */
	public void doResetPassword(String username, String password, String smsCode) {
		RequestParams params = new RequestParams();
		params.put("appId", MyApplication.APPID);
		params.put("mobile", username);
		params.put("password", password);
		params.put("smsCode", smsCode);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.RESET_PASSWORD, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					
					API.dueWithResponse(mContext, retObj);
					if(registerListener != null) {
						registerListener.resetPassword(retObj);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(registerListener != null) {
					registerListener.resetPassword(null);
				}
			}
		});
	}
	
	/**
	 * 是否已登录
	 * 
	 * @return 是否已登录
	 */
	public boolean isLogin() {
		// Any positive stored number counts as logged in; the zero left by a logout or a rejected
		// login counts as logged out.
		return userPhoneNumber > 0;
	}

	/**
	 * 获取登录用户的手机号
	 * 
	 * @return 手机号
	 */
	public long getUserPhoneNumber() {
		return userPhoneNumber;
	}
	
	/**
	 * 设置登录回调
	 * 
	 * @param loginListener 登录回调
	 */
	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}
	
	/**
	 * 设置注销回调
	 * 
	 * @param logoutListener 注销回调
	 */
	public void setLogoutListener(OnLogoutListener logoutListener) {
		this.logoutListener = logoutListener;
	}
	
	/**
	 * 设置注册回调
	 * 
	 * @param registerListener 注册回调
	 */
	public void setRegisterListener(OnRegisterListener registerListener) {
		this.registerListener = registerListener;
	}
}
