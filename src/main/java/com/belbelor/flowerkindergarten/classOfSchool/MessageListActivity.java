/*
 * Shows one group chat, either the parents of the current class or the school's teachers, from the
 * local database, and lets the user send text, image and voice messages to it. onCreate finds or
 * creates the chat row, wires up the input bar and panels, registers a broadcast receiver and
 * loads the newest page into msgArray. Each send builds a message JSON, inserts it with a status,
 * reloads the list, uploads any file, then posts the chat message. Each outcome rewrites that
 * row's status, and every change ends in loadMessageData. Pull to refresh reads older rows on a
 * worker thread and hands the merged array back through myHandler on the main thread.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.EmojiPagerAdapter;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Message List Activity
 */
public class MessageListActivity extends BaseActivity
{

	/**
	 * What values myHandler receives: REFRESH_COMPLETE may carry a merged JSONArray in msg.obj,
	 * while REFRESH_CANCEL only stops the pull-to-refresh spinner.
	 */
	private static final int REFRESH_COMPLETE = 1;    // 刷新
	private static final int REFRESH_CANCEL = 2;      // 取消

	// 家长群: 1 教师群: 2
	public static int MESSAGE_TO_TYPE_PARENTS = 1;
	/**
	 * These values come in as the "messageToType" intent extra, are stored as the chat row's
	 * "toId" and are posted as the "type" parameter when sending or revoking.
	 */
	public static int MESSAGE_TO_TYPE_TEACHERS = 2;

	// 待发送: 0 上传中：1 发送中：2 已发送: 3
	public static int MESSAGE_STATUS_DEFAULT = 0;
	/**
	 * Lifecycle of a stored message: image and voice rows start UPLOADING and text rows start
	 * SENDING. A successful chat post sets SEND_COMPLETE, and any upload or post failure sets the
	 * row back to DEFAULT.
	 */
	public static int MESSAGE_STATUS_UPLOADING = 1;
	public static int MESSAGE_STATUS_SENDING = 2;
	public static int MESSAGE_STATUS_SEND_COMPLETE = 3;
	
	private TextView  titleTextView     = null; // 标题文本

	private LinearLayout keyboardMenuView  = null; // 操作菜单
	private LinearLayout shareMoreMenuView = null; // 分享菜单
	private ViewPager    emojiPagerView    = null; // 表情菜单
	private EmojiPagerAdapter emojiPagerAdapter = null;
	
	/**
	 * Only one of the two mode buttons is visible at a time: the voice button in text mode, the
	 * keyboard button in voice mode.
	 */
	private Button    chatModeKeyboardButton   = null, chatModeVoiceButton = null; // 文字/语音
	private Button    voiceRecordButton        = null; // 录音
	private EditText  chatMessageEditText      = null; // 聊天文本框
	private Button    chatMessageSendButton    = null; // 文本发送
	private Button    shareMoreSelectButton    = null; // 分享/更多

	private PullToRefreshListView refreshMessageListView = null; // 下拉刷新列表
	private ListView  messageListView          = null; // 列表控件
	private MessageListAdapter  messageListAdapter  = null; // 列表适配器
	
	/**
	 * Set by shareMoreCameraClicked, read when request code 1 returns, and deleted after its
	 * compressed copy has been sent.
	 */
	private File      picFile                  = null; // 照图
	/**
	 * Set by voiceRecordStart and read by the ACTION_UP branch of the record button, which deletes
	 * it or sends it depending on the press length.
	 */
	private File      voiceFile                = null;
	/**
	 * Taken on ACTION_DOWN and subtracted on ACTION_UP to get the press length in milliseconds.
	 */
	private long      recordStartTime          = 0; // 录音开始
	
	/**
	 * Rows currently shown, oldest first; loadMessageData replaces it with the newest page and a
	 * refresh replaces it with older rows plus these.
	 */
	private JSONArray msgArray                 = null; // 数据
	/**
	 * Used both for the first page loaded and for each older page pulled in by a refresh.
	 */
	private int       pageSize                 = 20; // 每页数目
	
	/**
	 * Database row for this group; its "id", "fromId", "fromName" and "toId" are copied into every
	 * outgoing message.
	 */
	public JSONObject chatObj                  = null; // 聊天对象(群)
	private int       messageToType            = MESSAGE_TO_TYPE_PARENTS; // 信息目的
	
	/**
	 * A single recorder is created in onCreate and reused; voiceRecordStart resets it before each
	 * recording.
	 */
	private  MediaRecorder mediaRecorder       = null;
	private  BroadcastReceiver msgReceiver     = null;
	
	/**
	 * User ids collected by messageAt; each send stores them as the message's "userTo" JSON text
	 * and then starts a new empty array.
	 */
	private JSONArray uids = new JSONArray(); // @ 用户
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and can touch the adapter and list views.
	 */
	private Handler myHandler = new Handler() {
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case REFRESH_COMPLETE:
					// The older page merged by the worker thread replaces the rows here, on the
					// main thread that also reads and reloads them.
					if(msg.obj != null)
					{
						msgArray = (JSONArray)msg.obj;
						messageListAdapter.setItems(msgArray);
					}
					// Runs even when msg.obj is null, which is the case of an empty list, so the
					// list is redrawn either way.
					messageListAdapter.notifyDataSetChanged();
					refreshMessageListView.onRefreshComplete();
					break;
				case REFRESH_CANCEL:
					refreshMessageListView.onRefreshComplete();
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
	
		titleTextView = (TextView)findViewById(R.id.title);
		
		// A missing extra falls back to the parents group.
		messageToType = getIntent().getIntExtra("messageToType", MESSAGE_TO_TYPE_PARENTS);
		try
		{
			// The teachers group keeps classId 0, so its chat row is looked up as (0, 2) whichever
			// class is current, while each class has its own parents chat.
			int classId = 0;
			if(messageToType != MESSAGE_TO_TYPE_TEACHERS && MyApplication.currentClass != null && MyApplication.currentClass.has("cid"))
				classId = MyApplication.currentClass.getInt("cid");
			
			// The lookup key is the class id together with the group type.
			chatObj = MyApplication.mDbManager.findChat(classId, messageToType);
			if(chatObj == null)
			{
				// No stored chat yet, so a row is built with the group's title and the class id as
				// the sender id.
				chatObj = new JSONObject();
				chatObj.put("title", messageToType == MESSAGE_TO_TYPE_PARENTS ? getString(R.string.parents_group) : getString(R.string.teachers_group));
				chatObj.put("description", "");
				chatObj.put("thumbnail", "");
				chatObj.put("fromType", "User");
				chatObj.put("fromId", classId);
				chatObj.put("fromName", "");
				chatObj.put("toType", "Group");
				chatObj.put("toId", messageToType);
				chatObj.put("toName", messageToType == MESSAGE_TO_TYPE_PARENTS ? getString(R.string.parents_group) : getString(R.string.teachers_group));
				
				MyApplication.mDbManager.insertChat(chatObj);
				// Read back after the insert because later code reads chatObj's "id", which the
				// built object does not contain.
				chatObj = MyApplication.mDbManager.findChat(classId, messageToType);
			}
			
			// Examples: teachers group at a school named S with teacherCount 12 gives "S(12)"; a
			// class named C gives "C(30)" with memberCount 30 or "C" without it; otherwise the
			// chat's own title is used.
			String title = messageToType == MESSAGE_TO_TYPE_TEACHERS && MyApplication.currentSchool != null
							   ? String.format("%s(%d)", MyApplication.currentSchool.getString("name"), MyApplication.currentSchool.getInt("teacherCount")) : 
							messageToType == MESSAGE_TO_TYPE_PARENTS && MyApplication.currentClass != null
							   ? String.format("%s%s", MyApplication.currentClass.getString("name"), MyApplication.currentClass.has("memberCount") ? String.format("(%d)", MyApplication.currentClass.getInt("memberCount")) : "") : chatObj.getString("title");
			titleTextView.setText(title);
		}
		catch (JSONException e){}
		
		refreshMessageListView = (PullToRefreshListView)findViewById(R.id.messageList);
		messageListView        = refreshMessageListView.getRefreshableView();
		// msgArray is still null here; loadMessageData at the end of onCreate gives the adapter
		// its rows.
		messageListAdapter     = new MessageListAdapter(this, msgArray);
		
		messageListView.setAdapter(messageListAdapter);
		refreshMessageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The database query runs off the main thread, and results are returned only
				// through myHandler.
				new Thread(new Runnable() {
				
					@Override
					public void run()
					{
						// The rows shown now are read from this one array, which a reload on the
						// main thread may replace meanwhile. With no rows loaded, there is nothing
						// older to query, so the spinner is just stopped.
						JSONArray shownArray = msgArray;
						if(shownArray.length() == 0)
							myHandler.sendEmptyMessage(REFRESH_COMPLETE);
						else
						{
							try
							{
								JSONObject msgObj = shownArray.getJSONObject(0);
								// The first shown row is the oldest one, so its id bounds the
								// query that fetches up to pageSize rows older than it.
								JSONArray newArray = MyApplication.mDbManager.getMessageArray(chatObj.getInt("id"), -1, -1, msgObj.getInt("id"), pageSize);
								if(newArray.length() > 0)
								{
									// The shown rows are appended after the older ones, keeping
									// the order oldest first: for example, 20 older rows followed
									// by 20 shown rows give 40 rows. Voice files of the shown rows
									// are queued for download again here.
									for(int i = 0; i < shownArray.length(); i++)
									{
										JSONObject msg = shownArray.getJSONObject(i);
										newArray.put(msg);
										if(msg.getInt("mediaType") == 2) // 语音
											downloadVoiceFile(msg.getString("filePath"));
									}
									// COMPLETE shows the merged rows and redraws the list. CANCEL
									// only stops the spinner when no older rows exist.
									myHandler.obtainMessage(REFRESH_COMPLETE, newArray).sendToTarget();
								}
								else
									myHandler.sendEmptyMessage(REFRESH_CANCEL);
							}
							catch (JSONException e)
							{
								// A parse failure sends no message to the handler, so the spinner
								// is not stopped on this path.
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping any row closes the keyboard and any open panel.
				hideKeyboardAndShareMenu();
			}
		
		});
		
		// 空数据
		TextView emptyView = new TextView(this);
		// The placeholder is added next to the list and shown by the ListView only while the
		// adapter has no rows.
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(20);
		emptyView.setTextColor(getResources().getColor(R.color.light_grey));
		emptyView.setText(getString(R.string.empty_message_list));
		emptyView.setVisibility(View.GONE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sized to the full screen height so the centred text sits in the middle of the area.
		emptyView.setHeight(dm.heightPixels);
		
		((ViewGroup)messageListView.getParent()).addView(emptyView);
		messageListView.setEmptyView(emptyView);
		
		keyboardMenuView       = (LinearLayout)findViewById(R.id.keyboardMenuView);
		shareMoreMenuView      = (LinearLayout)findViewById(R.id.shareMoreMenuView);
		chatModeKeyboardButton = (Button)findViewById(R.id.chatModeKeyboard);
		chatModeVoiceButton    = (Button)findViewById(R.id.chatModeVoice);
		voiceRecordButton      = (Button)findViewById(R.id.voiceRecordButton);
		// Press and hold to record: ACTION_DOWN starts recording and ACTION_UP stops it and
		// decides whether to send.
		voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						voiceRecordStart();
						// Taken after voiceRecordStart returns, so the time spent preparing the
						// recorder is not counted in the length.
						recordStartTime = System.currentTimeMillis();
						
						((Button)v).setText(R.string.finish_record);
						((Button)v).setBackgroundResource(R.drawable.dark_button_background);
					} break;
					case MotionEvent.ACTION_UP:
					{
						((Button)v).setText(R.string.start_record);
						((Button)v).setBackgroundResource(R.drawable.common_button_background);
						
						voiceRecordFinish();
						
						long duration = System.currentTimeMillis() - recordStartTime;
						// Presses shorter than one second are thrown away. A 2700 ms press is sent
						// with duration 2, because the integer division truncates.
						if(duration < 1000)
						{
							if(voiceFile != null && voiceFile.exists())
								voiceFile.delete();
						}
						else
						{
							sendVoiceMessage(voiceFile, (int)duration / 1000);
						}
					} break;
					default:
						break;
				}
				
				// Returning false leaves the event to the button's own handling, such as its
				// pressed state.
				return false;
			}
		});
		shareMoreSelectButton  = (Button)findViewById(R.id.shareMoreSelect);
		chatMessageSendButton  = (Button)findViewById(R.id.chatMessageSend);
		
		chatMessageEditText    = (EditText)findViewById(R.id.chatMessageEditText);
		// Touching the text box hides the share and emoji panels at once, without the slide
		// animation, so the soft keyboard can take their place.
		chatMessageEditText.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				shareMoreMenuView.setVisibility(View.GONE);
				emojiPagerView.setVisibility(View.GONE);
				
				return false;
			}
		});
		chatMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_SEND)
					chatMessageSendButtonClicked(null);
				
				// Every editor action is consumed, but only IME_ACTION_SEND triggers a send.
				return true;
			}
		});
		chatMessageEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				;
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Non-empty text shows the send button in place of the share button, and empty
				// text swaps them back.
				if(chatMessageEditText.getText().toString().length() > 0)
				{
					chatMessageSendButton.setVisibility(View.VISIBLE);
					shareMoreSelectButton.setVisibility(View.GONE);
				}
				else
				{
					chatMessageSendButton.setVisibility(View.GONE);
					shareMoreSelectButton.setVisibility(View.VISIBLE);
				}
			}
		});
	
		emojiPagerView = (ViewPager)findViewById(R.id.emojiViewPager);
		// The emoji adapter is given the edit text so that picked emoji go into the message being
		// typed.
		emojiPagerAdapter = new EmojiPagerAdapter(this, emojiPagerView, chatMessageEditText);
		emojiPagerView.setAdapter(emojiPagerAdapter);
		
		mediaRecorder = new MediaRecorder();
		
		// 注册
		msgReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Another part of the app broadcasts "refresh_message" when stored messages
				// change, and the list is then reloaded from the database.
				String notificationType= intent.getStringExtra("notificationType");
				if(notificationType != null && notificationType.equalsIgnoreCase("refresh_message"))
					loadMessageData(); // 读取对话
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		// The action is the app's package name followed by ".RECEIVER", so only intents with that
		// exact action reach this receiver.
		intentFilter.addAction(getPackageName() + ".RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
		
		// initData restores the saved draft before the first load; setText fires the text watcher,
		// which chooses between the send and share buttons.
		initData();
		
		loadMessageData(); // 读取对话
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The draft is saved when the screen closes and restored by initData on the next open.
		saveData();
		
		// The adapter owns the player for voice rows, so any playback still running is stopped
		// here.
		if(messageListAdapter.mediaPlayer != null && messageListAdapter.mediaPlayer.isPlaying())
			messageListAdapter.mediaPlayer.stop();
		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(msgReceiver);
	}
	
	// 保存数据
	private void saveData()
	{
		// The same key is used for both group types, so both chats share a single saved draft.
		setPreferencesValue("ChatEditMessage", chatMessageEditText.getText().toString());
	}
	
	// 初始化数据
	private void initData()
	{
		String chatEditMessage = getPreferencesValue("ChatEditMessage");
		chatMessageEditText.setText(chatEditMessage);
		
		// Starts the input bar in text mode, with the emoji and share panels closed.
		chatModeKeyboardButtonClicked(null);
	}
	
	// 收起消息输入框
	public void hideKeyboardAndShareMenu()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// The toggle methods close a panel only when it is visible, so each one is called just for
		// the panel that is open.
		if(shareMoreMenuView.getVisibility() == View.VISIBLE)
			shareMoreSelectButtonClicked(null);
		if(emojiPagerView.getVisibility() == View.VISIBLE)
			chatModeEmojiButtonClicked(null);
	}
	
	// 读取消息列表
	private void loadMessageData()
	{
		if(chatObj != null)
		{
			try
			{
				// Replaces msgArray with the newest pageSize rows, so older pages added by a pull
				// to refresh are dropped on every reload.
				msgArray = MyApplication.mDbManager.getMessageArray(chatObj.getInt("id"), -1, -1, 0, pageSize);
				for(int i = 0; i < msgArray.length(); i++)
				{
					JSONObject msg = msgArray.getJSONObject(i);
					if(msg.getInt("mediaType") == 2) // 语音
						downloadVoiceFile(msg.getString("filePath"));
				}
				
				messageListAdapter.setItems(msgArray);
				messageListAdapter.notifyDataSetChanged();
				// Rows are oldest first, so the selection at getCount() - 1 scrolls to the newest
				// message.
				messageListView.setSelection(messageListAdapter.getCount() - 1);
				
				// Marks this chat's messages read each time the list is reloaded.
				MyApplication.mDbManager.setChatMessageRead(chatObj.getInt("id"), 0);
			}
			catch (JSONException e) {}
		}
	}
	
	// 下载语音文件
	private void downloadVoiceFile(String url)
	{
		// A relative path gets the app's fixed host put in front of it so that the download has a
		// full URL.
		if(url != null && url.length() > 0)
		{
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = String.format("%s%s", "http://app-host.example", url);
			
			// The local name is the MD5 of the full URL plus its extension, taken from the last
			// dot onward, so the same URL always maps to the same file under Sound/.
			String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Sound/" + MD5.getMD5(url) + url.substring(url.lastIndexOf("."));
			MyApplication.mDownloadManager.startDownload(url, filePath, 0);
		}
	}
	
	@SuppressLint("InlinedApi")
	public void voiceRecordStart()
	{
		if(mediaRecorder != null)
		{
			try
			{
		        // MediaRecorder requires this order: reset, source, output format, encoder, output
		        // file, prepare, start. Changing it makes the setup calls throw.
		        mediaRecorder.reset();
		        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				// Each recording gets a new file in Audios/ named after the current time in
				// milliseconds with an .amr extension.
				voiceFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Audios/" + System.currentTimeMillis() +".amr");
				API.initFileAndDir(voiceFile);
				mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();
			}
			catch(Exception e)
			{
				// Any setup failure only shows a toast; voiceFile keeps the new path, so the
				// ACTION_UP branch can still delete or skip it.
				ToastShow("麦克风初始化失败！");
			}
		}
	}
	
	public void voiceRecordFinish()
	{
		if(mediaRecorder != null)
		{
			try
			{
				// stop() throws a RuntimeException when no usable audio was captured. The partial
				// file is then deleted, and sendVoiceMessage later skips it because the file no
				// longer exists.
				mediaRecorder.stop();
				mediaRecorder.reset();
			}
			catch (RuntimeException e)
			{
				if(voiceFile != null && voiceFile.exists())
					voiceFile.delete();
			}
			catch (Exception e) {}
		}
	}
	
	// 分享菜单
	public void shareMoreSelectButtonClicked(View v)
	{
		// Opening the share panel first closes the keyboard and the emoji panel, so at most one
		// panel is shown at a time.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		if(emojiPagerView.getVisibility() == View.VISIBLE)
			chatModeEmojiButtonClicked(null);
		
		// 显示、隐藏菜单
		if(shareMoreMenuView.getVisibility() == View.VISIBLE)
		{
			// Slides down by the panel's own height; the panel is set GONE only when the animation
			// ends, so it stays visible while it moves.
			TranslateAnimation slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, shareMoreMenuView.getHeight());
			slideOutAnimation.setInterpolator(new OvershootInterpolator());
			slideOutAnimation.setDuration(200);
			slideOutAnimation.setStartOffset(0);
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
				
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					shareMoreMenuView.setVisibility(View.GONE);
				}
			});

			// The same animation is run on the input bar as well, so the bar moves together with
			// the panel.
			shareMoreMenuView.startAnimation(slideOutAnimation);
			keyboardMenuView.startAnimation(slideOutAnimation);
	    }
		else
	    {
			// Slides up from the panel's height to 0, making the panel visible as the animation
			// starts.
			TranslateAnimation slideInAnimation = new TranslateAnimation(0.0f, 0.0f, shareMoreMenuView.getHeight(), 0.0f);
			slideInAnimation.setInterpolator(new OvershootInterpolator());
			slideInAnimation.setDuration(200);
			slideInAnimation.setStartOffset(0);
			slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					shareMoreMenuView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				
				}

				@Override 
				public void onAnimationEnd(Animation animation)
				{
				
				}
			});

			shareMoreMenuView.startAnimation(slideInAnimation);
			keyboardMenuView.startAnimation(slideInAnimation);
	    }
	}
	
	// 文本模式
	public void chatModeKeyboardButtonClicked(View v)
	{
		// Leaving voice or emoji mode closes whichever panel is open before the text input is
		// shown again.
		if(shareMoreMenuView.getVisibility() == View.VISIBLE)
			shareMoreSelectButtonClicked(null);
		if(emojiPagerView.getVisibility() == View.VISIBLE)
			chatModeEmojiButtonClicked(null);
		
		chatModeKeyboardButton.setVisibility(View.GONE);
		chatModeVoiceButton.setVisibility(View.VISIBLE);
		chatMessageEditText.setVisibility(View.VISIBLE);
		voiceRecordButton.setVisibility(View.GONE);
		
		if(chatMessageEditText.getText().toString().length() > 0)
		{
			chatMessageSendButton.setVisibility(View.VISIBLE);
			shareMoreSelectButton.setVisibility(View.GONE);
		}
		else
		{
			chatMessageSendButton.setVisibility(View.GONE);
			shareMoreSelectButton.setVisibility(View.VISIBLE);
		}
	}
	
	// 表情模式
	public void chatModeEmojiButtonClicked(View v)
	{
		// Besides opening or closing the emoji pager, this also puts the bar in text mode, since
		// emoji are typed into the same edit text.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		if(shareMoreMenuView.getVisibility() == View.VISIBLE)
			shareMoreSelectButtonClicked(null);
		
		chatModeKeyboardButton.setVisibility(View.GONE);
		chatModeVoiceButton.setVisibility(View.VISIBLE);
		chatMessageEditText.setVisibility(View.VISIBLE);
		voiceRecordButton.setVisibility(View.GONE);
		
		if(chatMessageEditText.getText().toString().length() > 0)
		{
			chatMessageSendButton.setVisibility(View.VISIBLE);
			shareMoreSelectButton.setVisibility(View.GONE);
		}
		else
		{
			chatMessageSendButton.setVisibility(View.GONE);
			shareMoreSelectButton.setVisibility(View.VISIBLE);
		}
		
		// The same method opens and closes the pager, which is why other methods call it to close
		// the pager when it is visible.
		if(emojiPagerView.getVisibility() == View.VISIBLE)
	    {
			TranslateAnimation slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, emojiPagerView.getHeight());
			slideOutAnimation.setInterpolator(new OvershootInterpolator());
			slideOutAnimation.setDuration(200);
			slideOutAnimation.setStartOffset(0);
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
				
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					emojiPagerView.setVisibility(View.GONE);
				}
			});

			emojiPagerView.startAnimation(slideOutAnimation);
			keyboardMenuView.startAnimation(slideOutAnimation);
	    }
		else
	    {
			TranslateAnimation slideInAnimation = new TranslateAnimation(0.0f, 0.0f, emojiPagerView.getHeight(), 0.0f);
			slideInAnimation.setInterpolator(new OvershootInterpolator());
			slideInAnimation.setDuration(200);
			slideInAnimation.setStartOffset(0);
			slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					// The adapter is refreshed and reset to the first page each time the pager
					// opens.
					emojiPagerView.setVisibility(View.VISIBLE);
					emojiPagerAdapter.notifyDataSetChanged();
					emojiPagerView.setCurrentItem(0);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
				
				}
			});

			emojiPagerView.startAnimation(slideInAnimation);
			keyboardMenuView.startAnimation(slideInAnimation);

	    }
	}
	
	// 语音模式
	public void chatModeVoiceButtonClicked(View v)
	{
		// Voice mode closes the keyboard and panels, hides the text box and shows the
		// hold-to-record button.
		hideKeyboardAndShareMenu();
		
		chatModeKeyboardButton.setVisibility(View.VISIBLE);
		chatModeVoiceButton.setVisibility(View.GONE);
		chatMessageEditText.setVisibility(View.GONE);
		voiceRecordButton.setVisibility(View.VISIBLE);

		// The send button is hidden even when text remains, because voice is sent by releasing the
		// record button.
		chatMessageSendButton.setVisibility(View.GONE);
		shareMoreSelectButton.setVisibility(View.VISIBLE);
	}
	
	// 发送文本信息
	public void chatMessageSendButtonClicked(View v)
	{
		// sendTextMessage ignores empty text, but the box is cleared and the share button shown in
		// every case.
		sendTextMessage(chatMessageEditText.getText().toString());
		
		chatMessageEditText.setText("");
		chatMessageSendButton.setVisibility(View.GONE);
		shareMoreSelectButton.setVisibility(View.VISIBLE);
	}
	
	// 图片库
	public void shareMorePictureClicked(View v)
	{
		// Request code 0 is the gallery picker and 1 is the camera; onActivityResult tells them
		// apart by this code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		
		startActivityForResult(Intent.createChooser(intent, ""), 0);
	}
	
	// 拍照
	public void shareMoreCameraClicked(View v)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its picture to this time-stamped file under Images/, which picFile
		// remembers until the result comes back.
		picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
		API.initFileAndDir(picFile);
		Uri imageUri = Uri.fromFile(picFile);
		// With EXTRA_OUTPUT set, the photo is read from picFile rather than from the returned
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		
		startActivityForResult(intent, 1);
	}
	
	// 返回
	public void backButtonClicked(View v)
	{
		hideKeyboardAndShareMenu();
		
		finish();
	}
	
	// 班级
	public void userButtonClicked(View v)
	{
		// The member list screen depends on the group: class members for the parents group,
		// MessageMemberActivity otherwise.
		if(messageToType == MESSAGE_TO_TYPE_PARENTS)
		{
			Intent intent = new Intent(this, ClassMemberActivity.class);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, MessageMemberActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the share panel first, then the emoji panel, and only leaves the screen when
		// neither is open; all other keys get the default handling.
		boolean result = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(shareMoreMenuView.getVisibility() == View.VISIBLE)
				shareMoreSelectButtonClicked(null);
			else if(emojiPagerView.getVisibility() == View.VISIBLE)
				chatModeEmojiButtonClicked(null);
			else
				backButtonClicked(null);
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The gallery branch does not check resultCode; a cancelled pick normally returns null
		// data, and then nothing is sent.
		if(requestCode == 0) // 获取图片
		{
			if(data != null)
			{
				Uri uri = data.getData();
				String imagePath = GetPathFromUri.getPath(this, uri);
				
				if(imagePath != null && imagePath.length() > 0)
				{
					// The picked image is compressed into a new time-stamped file under Images/,
					// and that new file is what gets sent.
					File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
					API.initFileAndDir(newAvatarPic);
					
					File compressFile = API.compressImageFromFile(imagePath, newAvatarPic);
					sendImageMessage(compressFile);
				}
				else
					Toast.makeText(this, this.getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
			}
		}
		else if(requestCode == 1 && resultCode == RESULT_OK) // 拍照图片
		{
			// The camera branch also requires mounted external storage, since both the raw and the
			// compressed photo are kept there.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist)
			{
				File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");
				API.initFileAndDir(newAvatarPic);
				
				File compressFile = API.compressImageFromFile(picFile.getAbsolutePath(), newAvatarPic);
				sendImageMessage(compressFile);
				
				// Only the raw camera file is deleted here; the compressed copy is removed after a
				// successful upload.
				if(picFile != null && picFile.exists())
					picFile.delete();
			}
			else
				Toast.makeText(this, "找不到SD卡", Toast.LENGTH_SHORT).show();
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 发送语音消息
	public void sendVoiceMessage(File voiceFile, int duration)
	{
		if(voiceFile != null && voiceFile.exists())
		{
			try
			{
				JSONObject messageObj = new JSONObject();
				// The creation time in milliseconds serves as the local message key, which
				// updateMessageStatus and deleteMessage later use to find the row.
				messageObj.put("messageId", System.currentTimeMillis());
				messageObj.put("JPushMsgID", "");
				messageObj.put("fromId", chatObj.getInt("fromId"));
				messageObj.put("userFrom", chatObj.getString("fromName"));
				messageObj.put("toId", chatObj.getInt("toId"));
				// The pending @-mentions are stored as JSON text, which sendChatMessage parses
				// back into uids parameters.
				messageObj.put("userTo", uids.toString());
				messageObj.put("chatId", chatObj.getInt("id"));
				messageObj.put("image", (MyApplication.userInfo != null && MyApplication.userInfo.has("avatar")) ? MyApplication.userInfo.getString("avatar") : "");
				messageObj.put("content", "");
				messageObj.put("filePath", voiceFile.getAbsolutePath());
				messageObj.put("duration", duration);
				messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				messageObj.put("messageType", 1); // 发出
				messageObj.put("mediaType", 2); // 语音
				// Voice rows start in UPLOADING; postVoiceFile moves them to SENDING or back to
				// DEFAULT.
				messageObj.put("status", MESSAGE_STATUS_UPLOADING);
				messageObj.put("external", "");
				// The File object rides along in the JSON so that the upload callback can post it
				// and delete it afterwards.
				messageObj.put("voiceFile", voiceFile);

				MyApplication.mDbManager.insertMessage(messageObj);
				
				uids = new JSONArray(); // 清空@用户
				
				// Reloading before the upload makes the new row appear at once with its UPLOADING
				// status.
				loadMessageData(); // 读取对话
				
				postVoiceFile(messageObj);
			}
			catch (JSONException e) {}
		}
	}
	
	// 发送语音文件
	public void postVoiceFile(JSONObject messageObj)
	{
		try
		{
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.token); // 登录认证
			// The form field "action" is "1" for voice uploads and "3" for image uploads.
			params.put("action", "1");
			try
			{
				params.put("voices[0]", (File)messageObj.get("voiceFile"), "audio/amr");
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("Connection", "Keep-Alive");
			// The client timeout is set to 10000000 ms.
			client.setTimeout(10000000);
			client.post(API.UPLOAD_VOICE, params, new AsyncHttpResponseHandler() {
				
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
				{
					try
					{
						// A failed upload puts the row back to DEFAULT, keeping its local path and
						// an empty server id.
						MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
						loadMessageData(); // 读取对话
					}
					catch (JSONException e) {}
					
				}
				
				public void onSuccess(int stateCode, Header[] header, byte[] data)
				{
					try
					{
						if(stateCode == 200)
						{
							try
							{
								JSONObject retObj = API.stringToJSONObject(new String(data));
								if(API.dueWithResponse(MessageListActivity.this, retObj))
								{
									if(retObj.getString("message").equals("success"))
									{
										JSONObject dataObj = retObj.getJSONObject("data");
										// The response is expected to hold a "data" object whose
										// first key maps to an entry with the uploaded file's
										// "url".
										String url = dataObj.getJSONObject(dataObj.keys().next()).getString("url"); // 下载路径
										// The row now stores the remote URL and SENDING, ready for
										// the chat post.
										MyApplication.mDbManager.updateMessageStatus(url, "", MESSAGE_STATUS_SENDING, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
										
										// filePath is replaced with the URL so that
										// sendChatMessage posts the remote path in its "voice"
										// field.
										messageObj.put("filePath", url);
										sendChatMessage(messageObj);
										((File)messageObj.get("voiceFile")).delete();
										// Returning here skips the DEFAULT fallback below, which
										// catches every other outcome.
										return;
									}
								}
								else
									ToastShow(retObj.getString("message"));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						// Reached on a non-200 code, a rejected or unsuccessful response, or a
						// parse error, so any failure ends with the row back in DEFAULT.
						MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
						loadMessageData(); // 读取对话
					}
					catch (JSONException e) {}
				}
			});
		}
		catch (JSONException e) {}
		
	}
	
	// 发送图片
	public void sendImageMessage(File imageFile)
	{
		if(imageFile != null && imageFile.exists())
		{
			try
			{
				// With inJustDecodeBounds set, only the image size is read and no bitmap is built.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				
				JSONObject messageObj = new JSONObject();
				messageObj.put("messageId", System.currentTimeMillis());
				messageObj.put("JPushMsgID", "");
				messageObj.put("fromId", chatObj.getInt("fromId"));
				messageObj.put("userFrom", chatObj.getString("fromName"));
				messageObj.put("toId", chatObj.getInt("toId"));
				messageObj.put("userTo", uids.toString());
				messageObj.put("chatId", chatObj.getInt("id"));
				messageObj.put("image", (MyApplication.userInfo != null && MyApplication.userInfo.has("avatar")) ? MyApplication.userInfo.getString("avatar") : "");
				messageObj.put("content", "");
				messageObj.put("filePath", imageFile.getAbsolutePath());
				// The duration field is reused for orientation: 800x600 gives 1, while 600x800 or
				// a square image gives 0.
				messageObj.put("duration", (options.outWidth > options.outHeight) ? 1 : 0); // 图片样式: 横图 1, 其他 0
				messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				messageObj.put("messageType", 1); // 发出
				messageObj.put("mediaType", 1); // 图片
				messageObj.put("status", MESSAGE_STATUS_UPLOADING); // 上传中
				messageObj.put("external", "");
				// Kept on the JSON so the upload callback can post the file and delete it once the
				// upload has succeeded.
				messageObj.put("imageFile", imageFile);

				MyApplication.mDbManager.insertMessage(messageObj);
				
				uids = new JSONArray(); // 清空@用户
				
				loadMessageData(); // 读取对话

				postImageFile(messageObj);
			}
			catch (JSONException e) {}
		}
	}
	
	// 发送图片文件
	public void postImageFile(JSONObject messageObj)
	{
		try
		{
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.token); // 登录认证
			params.put("action", "3");
			try
			{
				params.put("images[0]", (File)messageObj.get("imageFile"), "image/jpeg");
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("Connection", "Keep-Alive");
			client.setTimeout(10000000);
			client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {
				
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
				{
					try
					{
						MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
						loadMessageData(); // 读取对话
					}
					catch (JSONException e) {}

				}
				
				public void onSuccess(int stateCode, Header[] header, byte[] data)
				{
					try
					{
						if(stateCode == 200)
						{
							try
							{
								JSONObject retObj = API.stringToJSONObject(new String(data));
								if(API.dueWithResponse(MessageListActivity.this, retObj))
								{
									if(retObj.getString("message").equals("success"))
									{
										JSONObject dataObj = retObj.getJSONObject("data");
										String url = dataObj.getJSONObject(dataObj.keys().next()).getString("url");
										
										JSONObject thumbnails = dataObj.getJSONObject(dataObj.keys().next()).getJSONObject("thumbnails");
										// The first entry of the thumbnails object is taken as the
										// thumbnail URL and stored as the message's "external"
										// value.
										String thumbnail = thumbnails.getString(thumbnails.keys().next());
										
										// The row stores the remote URL, the thumbnail and
										// SENDING; the same values are copied into messageObj
										// before it is posted.
										MyApplication.mDbManager.updateMessageStatus(url, "", MESSAGE_STATUS_SENDING, 0, messageObj.getLong("messageId"), thumbnail);
										messageObj.put("filePath", url);
										messageObj.put("external", thumbnail);
										sendChatMessage(messageObj);
										((File)messageObj.get("imageFile")).delete();
										return;
									}
								}
								else
									ToastShow(retObj.getString("message"));
							}
							catch (Exception e) {}
						}
						
						// Any path that did not return above puts the row back in DEFAULT with its
						// local file path.
						MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
						loadMessageData(); // 读取对话
					}
					catch (JSONException e) {}
				}
			});
		}
		catch (JSONException e) {}
	}
	
	// 发送文本消息
	public void sendTextMessage(String msgText)
	{
		// Null or empty text is ignored, so no row is stored or posted.
		if(msgText == null || msgText.length() == 0)
			return;
		
		try
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("messageId", System.currentTimeMillis());
			messageObj.put("JPushMsgID", "");
			messageObj.put("fromId", chatObj.getInt("fromId"));
			messageObj.put("userFrom", chatObj.getString("fromName"));
			messageObj.put("toId", chatObj.getInt("toId"));
			messageObj.put("userTo", uids.toString());
			messageObj.put("chatId", chatObj.getInt("id"));
			messageObj.put("image", (MyApplication.userInfo != null && MyApplication.userInfo.has("avatar")) ? MyApplication.userInfo.getString("avatar") : "");
			messageObj.put("content", msgText);
			messageObj.put("filePath", "");
			messageObj.put("duration", 0);
			messageObj.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			messageObj.put("messageType", 1); // 发出
			messageObj.put("mediaType", 0); // 文本
			// Text needs no upload, so its row starts directly in SENDING.
			messageObj.put("status", MESSAGE_STATUS_SENDING);
			messageObj.put("external", "");
			
			MyApplication.mDbManager.insertMessage(messageObj);
			
			uids = new JSONArray(); // 清空@用户
			
			loadMessageData(); // 读取对话

			// The row is inserted and reloaded before the post, so it shows while the request is
			// in flight.
			sendChatMessage(messageObj);
		}
		catch (JSONException e) {}
	}
	
	// 发送聊天消息
	public void sendChatMessage(JSONObject messageObj)
	{
		if(messageObj == null)
			return;
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token); // 登录认证
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("type", messageToType);
		try
		{
			// The media type picks the field: "text" carries the content, while "image" and
			// "voice" carry the uploaded URL.
			if(messageObj.getInt("mediaType") == 0) // 文本
				params.put("text", messageObj.getString("content"));
			else if(messageObj.getInt("mediaType") == 1) // 图片
				params.put("image", messageObj.getString("filePath"));
			else if(messageObj.getInt("mediaType") == 2) // 语音
				params.put("voice", messageObj.getString("filePath"));
			
			// The external field always holds only the duration, for example {"duration":3} for a
			// 3-second voice message or {"duration":1} for a landscape image.
			JSONObject externObj = new JSONObject();
			externObj.put("duration", messageObj.getInt("duration"));
			params.put("external", externObj.toString());
			
			// Each stored mention is posted as its own uids[i] parameter; with no mentions, no
			// uids field is posted.
			JSONArray userToIds = API.stringToJSONArray(messageObj.getString("userTo"));
			if(userToIds != null && userToIds.length() > 0)
			{
				for(int i = 0; i < userToIds.length(); i++)
					params.put("uids[" + i + "]", userToIds.getInt(i));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post(API.ROOT_URL + API.CHAT_SEND, params, new AsyncHttpResponseHandler() {
			
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error)
			{
				try
				{
					// A network failure puts the row back in DEFAULT, keeping whatever path and
					// thumbnail it had.
					MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
					loadMessageData(); // 读取对话
				}
				catch (JSONException e) {}

			}
			
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				try
				{
					if(stateCode == 200)
					{
						try
						{
							JSONObject retObj = API.stringToJSONObject(new String(data));
							if(API.dueWithResponse(MessageListActivity.this, retObj))
							{
								if(retObj.getString("message").equals("success"))
								{
									JSONObject dataObj = retObj.getJSONObject("data");
									// The server's id for the message is stored in the JPushMsgID
									// column, which revokeMessage later posts.
									String JPushMsgID = dataObj.getString("id");
									
									// Only this path sets SEND_COMPLETE.
									MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), JPushMsgID, MESSAGE_STATUS_SEND_COMPLETE, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
									loadMessageData(); // 读取对话
									
									// An analytics event with the school id and the group type is
									// logged only when a current school is set.
									if(MyApplication.currentSchool != null)
									{
										HashMap<String, String> messageMap = new HashMap<String, String>();
										messageMap.put("scid", MyApplication.currentSchool.getString("scid"));
										messageMap.put("type", messageToType == MESSAGE_TO_TYPE_PARENTS ? "MESSAGE_PARENTS" : "MESSAGE_TEACHERS");
										MobclickAgent.onEvent(MessageListActivity.this, "SCHOOL_EVENT_COUNT", messageMap);
									}
									return;
								}
							}
							else
								ToastShow(retObj.getString("message"));
						}
						catch (Exception e) {}
					}
					
					// Any other outcome, including a server-side "message" that is not "success",
					// puts the row back in DEFAULT.
					MyApplication.mDbManager.updateMessageStatus(messageObj.getString("filePath"), "", MESSAGE_STATUS_DEFAULT, 0, messageObj.getLong("messageId"), messageObj.getString("external"));
					loadMessageData(); // 读取对话
				}
				catch (JSONException e) {}
			}
		});
	}
	
	// 撤销消息
	public void revokeMessage(final JSONObject messageObj)
	{
		if(messageObj == null)
			return;
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token); // 登录认证
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("type", messageToType);
		try
		{
			// The server id saved by a successful send; a message that never completed still holds
			// the empty string here.
			params.put("id", messageObj.getString("JPushMsgID"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post(API.ROOT_URL + API.CHAT_REVOKE, params, new AsyncHttpResponseHandler() {
			
			// A failed revoke changes nothing locally, so the message stays in the list.
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {}
			
			public void onSuccess(int stateCode, Header[] header, byte[] data)
			{
				try
				{
					if(stateCode == 200)
					{
						try
						{
							JSONObject retObj = API.stringToJSONObject(new String(data));
							if(API.dueWithResponse(MessageListActivity.this, retObj))
							{
								if(retObj.getString("message").equals("success"))
								{
									// The local row is removed by its messageId only after the
									// server has confirmed the revoke.
									MyApplication.mDbManager.deleteMessage(messageObj.getLong("messageId"), "");
									loadMessageData(); // 读取对话
								}
							}
							else
								ToastShow(retObj.getString("message"));
						}
						catch (Exception e) {}
					}
				}
				catch (Exception e) {}
			}
		});
	}
	
	// @指定用户
	public void messageAt(String nikname, int uid)
	{
		// Ids of 0 or below are ignored.
		if(uid > 0)
		{
			try
			{
				String atString = String.format("@%s", nikname);
				String messageContent = chatMessageEditText.getText().toString();
				boolean uidExist = false;
				
				// Linear scan of uids, so the same user is mentioned at most once per message.
				for(int i = 0; i < uids.length(); i++)
				{
					if(uids.getInt(i) == uid)
					{
						uidExist = true;
						break;
					}
				}
				
				if(!uidExist)
				{
					uids.put(uid);
					// The mention goes in front of the current text: with "hello" typed and
					// nickname "nick", the box becomes "@nick hello". A repeated uid leaves the
					// text unchanged.
					chatMessageEditText.setText(String.format("%s %s", atString, messageContent));
				}
			}
			catch (JSONException e) {}
		}
	}
}
