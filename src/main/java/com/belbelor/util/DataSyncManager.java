/*
 * Pulls unread-hint counts and chat messages from the server and keeps them for the UI. Hint data
 * is cached in memory in hintObj, and the count getters read from there. Messages are written into
 * the local database through MyApplication.mDbManager, with a chat row created on first use.
 * reloadMessageData keeps calling itself while the server reports more data, and broadcasts
 * refresh_message and refresh_hint once the last batch is stored. Both loaders send
 * package-name-scoped ".RECEIVER" broadcasts, and nothing is returned to the caller. Failures and
 * malformed responses are dropped without notice.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.Intent;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncManager
{
	private Context mContext = null;
	/**
	 * The last "data" object from the hint request, keyed by type as a decimal string. It stays
	 * null until a successful reload, and while it is null every hint getter returns 0.
	 */
	private JSONObject hintObj = null;

	public DataSyncManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Both requests are sent at once and finish in any order.
	 */
	public void initData()
	{
		reloadHintData();
		reloadMessageData(0, 0);
	}

	public void reloadHintData()
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_HINT, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				if (stateCode == 200)
				{
					JSONObject responseObj = API.stringToJSONObject(new String(data));
					if (API.dueWithResponse(mContext, responseObj))
					{
						try
						{
							if (responseObj.getString("message").equals("success"))
							{
								// If data is missing or not an object, hintObj becomes null, but
								// the refresh_hint broadcast is still sent.
								try { hintObj = responseObj.getJSONObject("data"); }
								catch (JSONException e) { hintObj = null; }

								Intent broadcastIntent = new Intent(mContext.getPackageName()+".RECEIVER");
								broadcastIntent.putExtra("notificationType", "refresh_hint");
								mContext.sendBroadcast(broadcastIntent);
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
			}
		});
	}

	/**
	 * type and cid are sent only when positive, so 0 drops that filter. Follow-up batches repeat
	 * the same values.
	 */
	public void reloadMessageData(final int type, final int cid)
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		if (type > 0) params.put("type", type);
		if (cid > 0) params.put("cid", cid);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.LIST_MESSAGE, params, new AsyncHttpResponseHandler()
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
								JSONArray dataArray = retObj.getJSONArray("data");
								int extIdx = 0;
								// The response must contain an exts object. Without one,
								// getJSONObject throws before the loop, so the outer catch skips
								// the whole batch and no broadcast is sent.
								if (retObj.getJSONObject("exts").has("index"))
								{
									extIdx = retObj.getJSONObject("exts").getInt("index");
								}
								for (int i=0; i<dataArray.length(); i++)
								{
									// A JSONException in one entry skips only that entry, and the
									// rest of the batch is still processed.
									try
									{
										JSONObject dataObj = dataArray.getJSONObject(i);

										// Only parents-type entries carrying a cid get their own
										// class chat. All other entries of a type share the chat
										// keyed (0, type).
										int classId = 0;
										int typeTo = dataObj.getInt("type");
										if (typeTo == MessageListActivity.MESSAGE_TO_TYPE_PARENTS &&
												dataObj.has("cid"))
											classId = dataObj.getInt("cid");
										
										JSONObject chatObj = MyApplication.mDbManager.findChat(classId,
												typeTo);
										// The newly built object has no id field, which
										// messageObj's chatId needs, so it is read back after the
										// insert. If that read returns null, the entry is skipped.
										if (chatObj == null)
										{
											chatObj = new JSONObject();
											chatObj.put("title", typeTo == MessageListActivity.MESSAGE_TO_TYPE_PARENTS ? mContext.getString(R.string.parents_group) : mContext.getString(R.string.teachers_group));
											chatObj.put("description", "");
											chatObj.put("thumbnail", "");
											chatObj.put("fromType", "User");
											chatObj.put("fromId", classId);
											chatObj.put("fromName", "");
											chatObj.put("toType", "Group");
											chatObj.put("toId", typeTo);
											chatObj.put("toName", typeTo == MessageListActivity.MESSAGE_TO_TYPE_PARENTS ? mContext.getString(R.string.parents_group) : mContext.getString(R.string.teachers_group));
											MyApplication.mDbManager.insertChat(chatObj);
											
											chatObj = MyApplication.mDbManager.findChat(classId, typeTo);
										}
										
										if (chatObj != null)
										{
											String action = dataObj.getString("action");
											
											// Actions are matched in any letter case. An action
											// other than SEND or DELETE leaves the database
											// unchanged.
											if (action.equalsIgnoreCase("SEND"))
											{
												JSONObject externalObj = null;
												if (dataObj.has("external"))
												{
													externalObj = API.stringToJSONObject(dataObj.getString("external"));
												}
												
												JSONObject messageObj = new JSONObject();
												// Scaling by 1000 and adding the index gives each
												// entry in one batch its own ID. At time T ms, entry
												// 3 gets T*1000+3. Batches fetched within the same
												// millisecond could collide.
												messageObj.put("messageId", System.currentTimeMillis() * 1000 + i);
												messageObj.put("JPushMsgID", dataObj.getString("id"));
												messageObj.put("fromId", dataObj.getInt("uid"));
												messageObj.put("userFrom", dataObj.getString("nickname"));
												messageObj.put("toId", chatObj.getInt("toId"));
												messageObj.put("userTo", chatObj.getString("toName"));
												messageObj.put("chatId", chatObj.getInt("id"));
												messageObj.put("image", dataObj.getString("avatar"));
												messageObj.put("content", dataObj.has("text") ? dataObj.getString("text") : "");
												// Image takes precedence over voice for filePath and
												// mediaType, but duration is still taken from voice.
												// For example, an entry with both gets mediaType 1
												// and the image URL, plus the voice duration.
												// Without voice, duration falls back to the external
												// object, then to 0.
												messageObj.put("filePath", dataObj.has("image") ? dataObj.getJSONObject("image").getString("url") : (dataObj.has("voice") ? dataObj.getJSONObject("voice").getString("url") : ""));
												messageObj.put("duration", dataObj.has("voice") ? dataObj.getJSONObject("voice").getInt("duration") : (externalObj != null ? externalObj.getInt("duration") : 0));
												messageObj.put("time", dataObj.has("sent") ? dataObj.getString("sent") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
												messageObj.put("messageType", 0);
												messageObj.put("mediaType", dataObj.has("image") ? 1 : (dataObj.has("voice") ? 2 : 0));
												messageObj.put("isRead", 0);
												messageObj.put("status", MessageListActivity.MESSAGE_STATUS_DEFAULT);
												messageObj.put("external", dataObj.has("image") ? dataObj.getJSONObject("image").getString("thumbnail") : "");
												MyApplication.mDbManager.insertMessage(messageObj);
											}
											else if (action.equalsIgnoreCase("DELETE"))
											{
												String forId = dataObj.getString("forId");
												MyApplication.mDbManager.deleteMessage(0L, forId);
											}
										}
									}
									catch (JSONException e){}
								}
								
								// a positive index means more messages are waiting; fetch the next batch
								if (extIdx > 0)
								{
									reloadMessageData(type, cid);
								}
								else
								{
									// Sent only after the final batch, when the index is 0 or
									// absent, so receivers refresh once per full sync.
									Intent messageIntent = new Intent(mContext.getPackageName()+".RECEIVER");
									messageIntent.putExtra("notificationType", "refresh_message");
									mContext.sendBroadcast(messageIntent);
									Intent hintIntent = new Intent(mContext.getPackageName()+".RECEIVER");
									hintIntent.putExtra("notificationType", "refresh_hint");
									mContext.sendBroadcast(hintIntent);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			@Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
			}
		});
	}

	/**
	 * A positive classId counts new messages in the single chat (classId, type). Otherwise it sums
	 * over every chat whose toId equals type, which matches how chats are created with toId set to
	 * the message type. For example, two type-2 chats holding 3 and 1 new messages give 4. A
	 * JSONException returns the sum reached so far.
	 */
	public int getMessageHintNumber(int type, int classId)
	{
		int hintNum = 0;
		try
		{
			if (classId > 0)
			{
				JSONObject chatObj = MyApplication.mDbManager.findChat(classId, type);
				if (chatObj != null)
				{
					hintNum = MyApplication.mDbManager.getNewMessageCount(chatObj.getInt("id"));
				}
			}
			else
			{
				JSONArray chatArray = MyApplication.mDbManager.getChatArray();
				if (chatArray != null)
				{
					for (int i=0; i<chatArray.length(); i++)
					{
						JSONObject chatObj = chatArray.getJSONObject(i);
						if (chatObj != null && chatObj.getInt("toId") == type)
							hintNum += MyApplication.mDbManager.getNewMessageCount(chatObj.getInt("id"));
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return hintNum;
	}

	/**
	 * A positive classId returns the num of the first entry whose cid matches, or 0 if none does.
	 * A classId of 0 or less sums all entries. For example, type 3 looks up key "3". With
	 * [{cid:5,num:2},{cid:7,num:4}], classId 7 gives 4, classId 0 gives 6 and classId 9 gives 0. A
	 * malformed entry stops the loop and returns the sum reached so far.
	 */
	public int getClassHintNumber(int type, int classId)
	{
		int hintNum = 0;
		
		if (hintObj != null)
		{
			String strType = String.format("%d", type);
			if (hintObj.has(strType))
			{
				try
				{
					JSONArray hintClassArray = hintObj.getJSONArray(strType);

					if (hintClassArray != null && hintClassArray.length() > 0)
					{
						for (int i=0; i<hintClassArray.length(); i++)
						{
							JSONObject hintClassObj = hintClassArray.getJSONObject(i);
							if (classId > 0)
							{
								if (hintClassObj.getInt("cid") == classId)
								{
									hintNum = hintClassObj.getInt("num");
									break;
								}
							}
							else
							{
								hintNum += hintClassObj.getInt("num");
							}
						}
					}
				}
				catch (JSONException e)
				{
				}
			}
		}

		return hintNum;
	}

	/**
	 * Same lookup as getClassHintNumber, but entries are matched on scid, and a schoolId of 0 or
	 * less sums all nums under the type.
	 */
	public int getSchoolHintNumber(int type, int schoolId)
	{
		int hintNum = 0;
		
		if (hintObj != null)
		{
			String strType = String.format("%d", type);
			if (hintObj.has(strType))
			{
				try
				{
					JSONArray hintSchoolArray = hintObj.getJSONArray(strType);

					if (hintSchoolArray != null && hintSchoolArray.length() > 0)
					{
						for (int i=0; i<hintSchoolArray.length(); i++)
						{
							JSONObject hintSchoolObj = hintSchoolArray.getJSONObject(i);
							if (schoolId > 0)
							{
								if (hintSchoolObj.getInt("scid") == schoolId)
								{
									hintNum = hintSchoolObj.getInt("num");
									break;
								}
							}
							else
							{
								hintNum += hintSchoolObj.getInt("num");
							}
						}
					}
				}
				catch (JSONException e)
				{
				}
			}
		}

		return hintNum;
	}

	/**
	 * Same lookup as getClassHintNumber, but entries are matched on stid, and a studentId of 0 or
	 * less sums all nums under the type.
	 */
	public int getStudentHintNumber(int type, int studentId)
	{
		int hintNum = 0;
		if (hintObj != null)
		{
			String strType = String.format("%d", type);
			if (hintObj.has(strType))
			{
				try
				{
					JSONArray hintStudentArray = hintObj.getJSONArray(strType);

					if (hintStudentArray != null && hintStudentArray.length() > 0)
					{
						for (int i=0; i<hintStudentArray.length(); i++)
						{
							JSONObject hintStudentObj = hintStudentArray.getJSONObject(i);
							if (studentId > 0)
							{
								if (hintStudentObj.getInt("stid") == studentId)
								{
									hintNum = hintStudentObj.getInt("num");
									break;
								}
							}
							else
							{
								hintNum += hintStudentObj.getInt("num");
							}
						}
					}
				}
				catch (JSONException e)
				{
				}
			}
		}

		return hintNum;
	}
}
