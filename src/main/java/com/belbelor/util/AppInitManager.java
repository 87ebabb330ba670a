/*
 * Sets up the app session in a chain of asynchronous POST requests: the push registration ID, then
 * app init, then an optional auto-login, then the user-info fetch, then, for role 16, the
 * guardianship student list. Each step starts the next one from its response handler, and any step
 * can end the chain by calling the shared listener. The same listener field also receives the
 * outcome of notification-setting requests. The device ID is written to MyApplication.DEVICEID,
 * and the user info and role are written to other MyApplication statics, for later requests to
 * read.
 */
package com.belbelor.util;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInitManager
{
	/**
	 * onInitComplete receives 0 when init succeeds without a finished login, 2 after login for a
	 * non-16 role or a role-16 user with students, and 1 for a role-16 user with an empty student
	 * list. switchAppNotification also reports success as 1.
	 */
	public interface OnAppInitListener
	{
		public void onInitComplete(int loginStatus);
		public void onInitError(String error);
	}

	private Context mContext = null;
	/**
	 * Set to true only on a successful app-init response and never reset, so it stays true even if
	 * the later login steps fail.
	 */
	private boolean initComplete = false;
	/**
	 * Shared by every request. Each doInit or switchAppNotification call replaces it, and handlers
	 * read it when their response arrives, not when the request was sent.
	 */
	private OnAppInitListener listener = null;

	public AppInitManager(Context context)
	{
		mContext = context;
	}

	public boolean isAppInitComplete()
	{
		return initComplete;
	}

	/**
	 * The device ID must be present before any request is made. If the registration ID is null or
	 * empty, the init_failed string is reported and no request is sent. Otherwise the chain starts
	 * with doAppInit.
	 */
	public void doInit(boolean autoLoginAfterInit, OnAppInitListener l)
	{
		listener = l;

		MyApplication.DEVICEID = JPushInterface.getRegistrationID(mContext);
		if (MyApplication.DEVICEID != null && MyApplication.DEVICEID.length() > 0) doAppInit(autoLoginAfterInit);
		else
		{
			if (listener != null)
				listener.onInitError(mContext.getString(R.string.init_failed));
		}
	}

	/**
	 * Reached only from doLoginUserInformation when the role is 16. A missing, null or empty data
	 * array completes with 1, and any non-empty array completes with 2.
	 */
	private void doGetGuardianshipStudentList()
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GURADIANSHIP_STUDENT_LIST, params, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				// Only status 200 is parsed. Any other success status ends the handler without
				// calling the listener.
				if (stateCode == 200)
				{
					JSONObject retObj = API.stringToJSONObject(new String(data));
					if (API.dueWithResponse(mContext, retObj))
					{
						try
						{
							if (retObj.getString("message").equals("success"))
							{
								JSONArray studentArray = API.stringToJSONArray(retObj.getString("data"));
								if (studentArray == null || studentArray.length() == 0)
								{
									if (listener != null) listener.onInitComplete(1);
								}
								else
								{
									if (listener != null) listener.onInitComplete(2);
								}
							}
							else if (listener != null) listener.onInitError(retObj.getString("message"));
						}
						catch (Exception e)
						{
							if (listener != null) listener.onInitError(e.getMessage());
							e.printStackTrace();
						}
					}
					else if (listener != null) listener.onInitError("");
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				if (listener != null) listener.onInitError("");
			}
		});
	}

	/**
	 * The data object is stored in MyApplication.userInfo and its role in ROLE before branching.
	 * Both therefore stay set even if the student-list request that follows fails.
	 */
	private void doLoginUserInformation()
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				if (stateCode == 200)
				{
					JSONObject retObj = API.stringToJSONObject(new String(data));
					if (API.dueWithResponse(mContext, retObj))
					{
						try
	                    {
	                        if (retObj.getString("message").equals("success"))
	                        {
	                        	MyApplication.userInfo = retObj.getJSONObject("data");
	                        	MyApplication.ROLE = retObj.getJSONObject("data").getInt("role");
	    						if (MyApplication.ROLE == 16)
	    							doGetGuardianshipStudentList();
	    						else
	    						{
	    							if (listener != null) listener.onInitComplete(2);
	    						}
	                        }
	                        else if (listener != null) listener.onInitError(retObj.getString("message"));
	                    }
	                    catch (Exception e)
	                    {
							e.printStackTrace();
							if(listener != null) listener.onInitError(e.getMessage());
	                    }
					}
					else if (listener != null) listener.onInitError("");
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				if (listener != null) listener.onInitError("");
			}
		});
	}

	/**
	 * Sends appId, deviceId and the fixed platform "Android". On success it marks initComplete and
	 * then either tries auto-login or completes with 0 at once.
	 */
	private void doAppInit(final boolean autoLoginAfterInit)
	{
		RequestParams params = new RequestParams();
		params.put("appId", MyApplication.APPID);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("platform", "Android");
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.APP_INIT, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				if (stateCode == 200)
				{
					JSONObject retObj = API.stringToJSONObject(new String(data));
					if (API.dueWithResponse(mContext, retObj))
					{
						try
						{
							if (retObj.getString("message").equals("success"))
							{
								initComplete = true;
								
								if (autoLoginAfterInit)
								{
									// A true result leaves the outcome to the callback, which
									// chains into doLoginUserInformation on "success". A false
									// result completes with 0 right away.
									boolean canAutoLogin = MyApplication.mLoginManager.doAutoLogin(new LoginManager.OnLoginListener()
									{
										@Override
										public void login(JSONObject responseObj)
										{
		                                    if (responseObj != null)
		                                    {
												try
												{
													if (responseObj.getString("message").equals("success"))
													{
														doLoginUserInformation();
													}
		                                            else if (listener != null) listener.onInitError(responseObj.getString("message"));
												}
												catch (JSONException e)
												{
													e.printStackTrace();
													if (listener != null) listener.onInitError(e.getMessage());
												}
	                                    	}
		                                    else if (listener != null) listener.onInitError("");
										}
									});

									if (!canAutoLogin && listener != null) listener.onInitComplete(0);
								}
								else if (listener != null) listener.onInitComplete(0);
							}
							else if (listener != null) listener.onInitError(retObj.getString("message"));
						}
						catch (Exception e)
						{
							if(listener != null) listener.onInitError(e.getMessage());
						}
                    }
					else if (listener != null) listener.onInitError("");
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				// data may be null on failure. new String(null) then throws NullPointerException,
				// which is swallowed, so the listener gets "".
				String strError = "";
				if (listener != null)
				{
					try
					{
						strError = new String(data);
					}
					catch (Exception e){}
					
					listener.onInitError(strError);
				}
			}
		});
	}

	/**
	 * Replaces the shared listener, posts the notify object with the session token and device ID,
	 * and reports 1 on a "success" message.
	 */
	public void switchAppNotification(JSONObject notifyObj, OnAppInitListener l)
	{
		listener = l;
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("notify", notifyObj);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.MODIFY_NOTICE_SET, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				if (stateCode == 200)
				{
					JSONObject retObj = API.stringToJSONObject(new String(data));
					if (API.dueWithResponse(mContext, retObj))
					{
						try
						{
							if (retObj.getString("message").equals("success"))
							{
								if (listener != null) listener.onInitComplete(1);
							}
							else if (listener != null) listener.onInitError(retObj.getString("message"));
						}
						catch (Exception e)
						{
							if (listener != null) listener.onInitError(e.getMessage());
						}
                    }
					else if (listener != null) listener.onInitError("");
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				if (listener != null) listener.onInitError("");
			}
		});
	}

	public void notificationSwitchOn()
	{
		JSONObject notifyObj = new JSONObject();
		try
		{
			// A stored "0" in any letter case turns a key off. Any other value, including a
			// missing one (default ""), turns it on. For example, ClassNotification "0" with
			// TeacherNotification absent gives {"1":false,"2":true}.
			notifyObj.put("1", !MyApplication.mSharedPreferences.getString("ClassNotification", "").equalsIgnoreCase("0"));
			notifyObj.put("2", !MyApplication.mSharedPreferences.getString("TeacherNotification", "").equalsIgnoreCase("0"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Passing null also stores null as the shared listener. The result is reported to nobody,
		// and so are any callbacks still pending from doInit.
		switchAppNotification(notifyObj, null);
	}

	public void notificationSwitchOff()
	{
		JSONObject notifyObj = new JSONObject();
		try
		{
			// Both keys are sent as false whatever the stored preferences say.
			notifyObj.put("1", false);
			notifyObj.put("2", false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		switchAppNotification(notifyObj, null);
	}
}
