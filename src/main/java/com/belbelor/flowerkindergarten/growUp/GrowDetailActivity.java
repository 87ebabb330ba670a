/*
 * Shows one growth record (photos, author, date, description, like and comment counts) with its
 * paged comment list, and lets the user like, comment on, share, edit or delete it. onCreate wires
 * the views and listeners, then, when the intent carries a positive nid, fetches the record detail
 * and the first comment page over HTTP. Each async response stores JSON in detailObj/extsObj or in
 * array, then redraws through refresh() or the ListAdapter. Pull-down and pull-up both call
 * doGetCommentList, and the loadMode field tells its response handler whether to replace or append
 * comments and how to move page. One shared ProgressDialog is shown before requests and cancelled
 * in their callbacks.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.EmojiPagerAdapter;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowDetailActivity extends BaseActivity {

	private UnScrollableListView listView = null;
	private TextView likeTextView = null, commentTextView = null;
	private EditText commentEdit = null;
	private Button commentButton = null, emojiButton = null; 
	private LinearLayout bottomLayout = null, settingLayout = null, admin_layout = null;
	private TextView deleteButton = null, modifyButton = null, shareButton = null;
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	/**
	 * Nine thumbnail slots of the photo grid, indexed 0..8. Each slot's tag is its index, which
	 * the click listener uses to pick the photo to open.
	 */
	private SmartImageView iconView = null, photos[] = null;
	private TextView dateTextView = null, nameTextView = null, textTextView = null;
	private ListAdapter adapter = null;
	private ViewPager emojiPagerView = null;
	private EmojiPagerAdapter emojiPagerAdapter = null;
	
	private View[] photoOnes = null;
	
	/**
	 * Comment objects the adapter renders. A refresh replaces the whole array, and a load-more
	 * appends to it.
	 */
	private JSONArray array = new JSONArray();
	/**
	 * Record id read from the intent. A value of 0 means no id was passed, and onCreate then sends
	 * no request.
	 */
	private int nid = 0;
	/**
	 * detailObj is the "data" object and extsObj the "exts" object of the last successful detail
	 * response. Both stay null until that response arrives.
	 */
	private JSONObject detailObj = null, extsObj = null;
	
	private ProgressDialog mpDialog = null;
	/**
	 * Last comment page merged into array. Load-more asks for page+1 and advances page only when
	 * that page returned items.
	 */
	private int page = 1;
	/**
	 * Read by the comment-list response handler when the reply arrives, not when the request is
	 * sent, so it must be set before each doGetCommentList call.
	 */
	private int loadMode = LOAD_MODE_REFRESH;
	private static final int LOAD_MODE_REFRESH = 0, LOAD_MODE_MORE = 1;
	/**
	 * Combined with the user's role (role == 1) to decide whether the setting and admin controls
	 * appear.
	 */
	private boolean isMyChild = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grow_details);
		// A single non-cancelable spinner reused by every request. Each response handler cancels
		// it, whether the request succeeded or failed.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		// initView must run first because every listener set up below uses the view fields it
		// assigns.
		initView();
		// BOTH enables the two gestures: pull-down refreshes from page 1 and pull-up loads the
		// next page, each with its own label.
		pullToRefreshScrollView.setMode(Mode.BOTH);
		pullToRefreshScrollView.setPullLabel(
				getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading),
				Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(
				getString(R.string.my_load), Mode.BOTH);
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				loadMode = LOAD_MODE_REFRESH;
				doGetCommentList(nid,"1");
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				loadMode = LOAD_MODE_MORE;
				// Example: with page 2 loaded, pulling up requests "3", and page becomes 3 only if
				// that response carries comments.
				doGetCommentList(nid,String.valueOf(page+1));
			}
		});

		// The adapter is attached before any request starts, so the first comment response already
		// has a list to notify.
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		nid = getIntent().getIntExtra("nid", 0);
		isMyChild = getIntent().getBooleanExtra("isMyChild", false);
		// The detail request and the first comment page run side by side. Each handler cancels the
		// dialog, so it closes on the first reply.
		mpDialog.show();
		if(nid > 0){
			doGetGrowthRecordInformation(nid);
			doGetCommentList(nid,"1");
		}
		
		findViewById(R.id.comment_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Toggles the comment input bar. Opening it focuses the edit box and toggles the
				// soft keyboard, and closing it hides the keyboard.
				if(bottomLayout.getVisibility() == View.GONE){
					bottomLayout.setVisibility(View.VISIBLE);
					commentEdit.setFocusableInTouchMode(true);
					commentEdit.requestFocus();  
					commentEdit.findFocus();  
					commentEdit.setFocusable(true);
					InputMethodManager imm = (InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					
				}
				else{
					bottomLayout.setVisibility(View.GONE);
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		findViewById(R.id.like_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Nothing to like until the record's detail (and its allowFavour) has loaded.
				if(extsObj == null)
					return;
				try {
				// allowFavour is compared as the string "true"; any other value shows the "like
				// again" toast. On success the returned count is shown at once, then the detail is
				// reloaded, which also replaces extsObj with the server's current allowFavour.
				if(extsObj.getString("allowFavour").equals("true")){
					RequestParams params = new RequestParams();
					params.put("token", MyApplication.token);
					params.put("deviceId", MyApplication.DEVICEID);
					params.put("nid", nid);
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(API.ROOT_URL + API.GROWTH_RECORD_FAVOUR, params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onFailure(int stateCode,
										Header[] header, byte[] data, Throwable error) {
									ToastShow(error.toString());
								}

								@Override
								public void onSuccess(int stateCode,
										Header[] header, byte[] data) {
									// Only status 200 is parsed. When API.dueWithResponse returns
									// false, the server's message is shown as a toast.
									if (stateCode == 200) {
										JSONObject obj = API
												.stringToJSONObject(new String(
														data));
										try {
											if (API.dueWithResponse(
													GrowDetailActivity.this, obj)) {
												if (obj.getString("message")
														.equals("success")) {
													likeTextView.setText(String.format(getString(R.string.like), obj.getJSONObject("data").getString("count")));
													doGetGrowthRecordInformation(nid);
												}
											} else {
												ToastShow(obj
														.getString("message"));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
				else{
					ToastShow(getString(R.string.like_again));
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				if (emojiPagerView.getVisibility() == View.VISIBLE) {
					// Hiding slides the pager and the bottom bar down by the pager's height with
					// one shared animation. The pager is set GONE only when the animation ends, so
					// it stays drawn while it slides.
					TranslateAnimation hiddenAction = new TranslateAnimation(0, 0, 0, emojiPagerView.getHeight());
					hiddenAction.setInterpolator(new OvershootInterpolator());
					hiddenAction.setDuration(200);
					hiddenAction.setStartOffset(0);
					hiddenAction.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							emojiPagerView.setVisibility(View.GONE);
						}
					});
					emojiPagerView.startAnimation(hiddenAction);
					bottomLayout.startAnimation(hiddenAction);
				} else {
					// Showing slides up from the pager's height. The pager becomes visible at
					// animation start, and its adapter is refreshed and reset to the first page.
					TranslateAnimation showAction = new TranslateAnimation(0, 0, emojiPagerView.getHeight(), 0);
					showAction.setInterpolator(new OvershootInterpolator());
					showAction.setDuration(200);
					showAction.setStartOffset(0);
					showAction.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							emojiPagerView.setVisibility(View.VISIBLE);
							emojiPagerAdapter.notifyDataSetChanged();
							emojiPagerView.setCurrentItem(0);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					emojiPagerView.startAnimation(showAction);
					bottomLayout.startAnimation(showAction);
				}
			}
		});
		
		commentButton.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Empty text only shows a toast. Otherwise the content is captured, the
						// request is sent, and the keyboard, pager and bar are closed and the
						// field cleared without waiting for the server's reply.
						if(nid > 0){
							String content = commentEdit.getText().toString();
							if(content.length() != 0){
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
								emojiPagerView.setVisibility(View.GONE);
								doCommentGrowthRecord(MyApplication.token, MyApplication.DEVICEID, nid, content);
								bottomLayout.setVisibility(View.GONE);
								commentEdit.setText("");
							}
							else{
								ToastShow(getString(R.string.place_write_content));
							}
						}
					}
				});
		
		try {
			// The settings button shows only for the user's own child with role 1. A JSONException
			// from getInt skips both the visibility and the listener, because they share one try.
			findViewById(R.id.setting).setVisibility(isMyChild && (MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1) ? View.VISIBLE : View.GONE);
			findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(settingLayout.getVisibility() == View.VISIBLE)
						settingLayout.setVisibility(View.GONE);
					else
						settingLayout.setVisibility(View.VISIBLE);
				}
			});
		} catch (JSONException e) {}
		
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Deletion runs only after the user confirms. The settings panel closes as soon as
				// the dialog appears.
				Dialog alertDialog = new AlertDialog.Builder(GrowDetailActivity.this)
				.setIcon(R.drawable.warning)
				.setTitle(getString(R.string.are_you_sure_delete_group))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								doDeleteGrowthRecordNote();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();
				alertDialog.show();
				settingLayout.setVisibility(View.GONE);
			}
		});
		
		modifyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				settingLayout.setVisibility(View.GONE);
				// Passes the detail JSON as a string, with the isModify flag, to
				// CreateGrowActivity.
				Intent intent = new Intent(GrowDetailActivity.this,CreateGrowActivity.class);
				intent.putExtra("detailObj", detailObj.toString());
				intent.putExtra("isModify", true);
				startActivity(intent);
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				settingLayout.setVisibility(View.GONE);
				if(detailObj == null)
					return;
				try {
					// Title, content and url all come from the record's "share" object. A missing
					// key aborts sharing and only prints the stack trace.
					String title = detailObj.getJSONObject("share").getString("title");
					String content = detailObj.getJSONObject("share").getString("content");
					String url = detailObj.getJSONObject("share").getString("url");
					API.showShare(GrowDetailActivity.this, title, url, content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
}
	
	/**
	 * Refetches only the record detail, not the comment list, when MyApplication.reloadGrowData is
	 * set and a record id is known.
	 */
	protected void onResume() {
		super.onResume();
		if(MyApplication.reloadGrowData && nid > 0)
			doGetGrowthRecordInformation(nid);
	}
	
	public void initView(){
		listView = (UnScrollableListView)findViewById(R.id.unScrollableListView);
		likeTextView = (TextView)findViewById(R.id.like);
		commentTextView = (TextView)findViewById(R.id.comment);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		// Touching the edit box hides the emoji pager. Returning false lets the EditText still
		// handle the touch itself, for focus, cursor and keyboard.
		commentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				emojiPagerView.setVisibility(View.GONE);
				return false;
			}
		});
		emojiButton = (Button) findViewById(R.id.emoji_button);
		commentButton = (Button)findViewById(R.id.comment_button);
		bottomLayout = (LinearLayout)findViewById(R.id.bottom_layout);
		settingLayout = (LinearLayout)findViewById(R.id.setting_layout);
		admin_layout = (LinearLayout)findViewById(R.id.admin_layout);
		pullToRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.pullToRefreshScrollView);
		iconView = (SmartImageView)findViewById(R.id.icon);
		dateTextView = (TextView)findViewById(R.id.date);
		nameTextView = (TextView)findViewById(R.id.name);
		textTextView = (TextView)findViewById(R.id.text);
		deleteButton = (TextView)findViewById(R.id.delete);
		modifyButton = (TextView)findViewById(R.id.modify);
		shareButton = (TextView)findViewById(R.id.share);
		
		// Container of the nine fixed image slots that make up the photo grid.
		View photoNine = findViewById(R.id.photo_show);
		photos = new SmartImageView[9];
		photos[0] = (SmartImageView)photoNine.findViewById(R.id.photo_01);
		photos[1] = (SmartImageView)photoNine.findViewById(R.id.photo_02);
		photos[2] = (SmartImageView)photoNine.findViewById(R.id.photo_03);
		photos[3] = (SmartImageView)photoNine.findViewById(R.id.photo_04);
		photos[4] = (SmartImageView)photoNine.findViewById(R.id.photo_05);
		photos[5] = (SmartImageView)photoNine.findViewById(R.id.photo_06);
		photos[6] = (SmartImageView)photoNine.findViewById(R.id.photo_07);
		photos[7] = (SmartImageView)photoNine.findViewById(R.id.photo_08);
		photos[8] = (SmartImageView)photoNine.findViewById(R.id.photo_09);
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the full list of photo URLs for the pager and passes the tapped photo's
				// URL as filePath. Example: tapping slot 2 sends photos[2].url from detailObj
				// along with every URL.
				Intent intent = new Intent(GrowDetailActivity.this,ImagePagerActivity.class);
				try {
					JSONArray imageArray = new JSONArray();
					for(int i=0;i<detailObj.getJSONArray("photos").length();i++)
						imageArray.put(new JSONObject().put("filePath",detailObj.getJSONArray("photos").getJSONObject(i).getString("url")));
					int position = Integer.parseInt(v.getTag().toString());
					intent.putExtra("filePath",detailObj.getJSONArray("photos").getJSONObject(position).getString("url"));
					intent.putExtra("images", imageArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Tags are Integer indexes, which the listener reads back through toString and parseInt.
		for(int i=0;i<9;i++){
			photos[i].setOnClickListener(onClickListener);
			photos[i].setTag(i);
		}
		
		emojiPagerView = (ViewPager) findViewById(R.id.emojiViewPager);
		emojiPagerAdapter = new EmojiPagerAdapter(this, emojiPagerView, commentEdit);
		emojiPagerView.setAdapter(emojiPagerAdapter);
	}
	
	/**
	 * Redraws the record from detailObj. It does nothing before the first successful detail
	 * response.
	 */
	public void refresh(){
		if(detailObj != null){
			JSONArray imageArray = new JSONArray();
			try {
				// If "photos" is missing, imageArray stays empty and all nine slots are hidden.
				imageArray = detailObj.getJSONArray("photos");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Example: with 3 photos, slots 3..8 become GONE and slots 0..2 become VISIBLE, each
			// loading its "thumbnail" URL.
			for(int i=imageArray.length();i<9;i++)
				photos[i].setVisibility(View.GONE);
			for(int i=0;i<imageArray.length();i++){
				photos[i].setVisibility(View.VISIBLE);
				try {
					photos[i].setImageUrl(imageArray.getJSONObject(i).getString("thumbnail"),R.drawable.loading_image,R.drawable.loading_image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				dateTextView.setText(DateDeal.format(DateDeal.format_date, detailObj.getString("shot")));
				nameTextView.setText(detailObj.getString("updater"));
				// Counts are compared as strings to "0". A zero count shows the plain i_like or
				// i_content label; any other count is formatted into the like or content string.
				if(!detailObj.getString("favourCount").equals("0"))
					likeTextView.setText(String.format(getString(R.string.like), detailObj.getString("favourCount")));
				else
					likeTextView.setText(getString(R.string.i_like));
				if(!detailObj.getString("commentCount").equals("0"))
					commentTextView.setText(String.format(getString(R.string.content), detailObj.getString("commentCount")));
				else
					commentTextView.setText(getString(R.string.i_content));
				// An empty description leaves textTextView's visibility as it already was.
				if(detailObj.getString("description").length() != 0){
					textTextView.setVisibility(View.VISIBLE);
					textTextView.setText(detailObj.getString("description"));
				}
				iconView.setImageUrl(detailObj.getString("avatar"),R.drawable.avatar_default,R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				// The admin controls use the same rule as the settings button: the user's own
				// child and role 1.
				admin_layout.setVisibility(isMyChild && MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1 ? View.VISIBLE : View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listView.setDividerHeight(0);
		}
	}
	
	/**
	 * The back key goes through back() so the keyboard is hidden before the screen finishes.
	 */
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	/**
	 * The View parameter matches a layout onClick handler. It is never read, so onBackPressed
	 * passes null.
	 */
	public void back(View v){
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		finish();
	}
	
	/**
	 * Posts token, deviceId and nid. On success it stores data and exts, then calls refresh(); on
	 * failure it only closes the dialog. It is called from onCreate, onResume, after a like, and
	 * after every first-page comment reload.
	 */
	public void doGetGrowthRecordInformation(int nid) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("nid", nid);
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GROWTH_RECORD_INFORMATION, params,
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
							JSONObject obj = API
									.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(
										GrowDetailActivity.this, obj)) {
									if (obj.getString("message")
											.equals("success")) {
										detailObj = obj.getJSONObject("data");
										extsObj = obj.getJSONObject("exts");
										refresh();
									}
								} else {
									ToastShow(obj
											.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Posts the comment text for the record. On success the first comment page is reloaded, and
	 * that reload also refetches the detail, so the comment count updates.
	 */
	public void doCommentGrowthRecord(String token, String deviceId,int nid, String content) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("deviceId", deviceId);
		params.put("nid", nid);
		params.put("content", content);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GROWTH_RECORD_COMMENT, params,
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
							try {
								JSONObject obj = API
										.stringToJSONObject(new String(data));
								if (API.dueWithResponse(
										GrowDetailActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										// reload from the first page so the list is replaced, not appended
										loadMode = LOAD_MODE_REFRESH;
										doGetCommentList(nid, "1");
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
	 * page is sent as a string. Both handlers call onRefreshComplete, so the pull indicator stops
	 * whether the request succeeds or fails.
	 */
	public void doGetCommentList(int nid,String page) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("nid", nid);
		params.put("page", page);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GROWTH_LIST_COMMENT, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int stateCode, Header[] header,
							byte[] data, Throwable error) {
						pullToRefreshScrollView.onRefreshComplete();
						mpDialog.cancel();
					}

					@Override
					public void onSuccess(int stateCode, Header[] header,
							byte[] data) {
						pullToRefreshScrollView.onRefreshComplete();
						mpDialog.cancel();
						if (stateCode == 200) {
							JSONObject obj = API
									.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(
										GrowDetailActivity.this, obj)) {
									if (obj.getString("message")
											.equals("success")) {
										// Refresh mode replaces the list, refetches the detail,
										// scrolls back to the top and resets page to 1.
										if (loadMode == LOAD_MODE_REFRESH) {
											array = obj.getJSONArray("data");
											adapter.notifyDataSetChanged();
											doGetGrowthRecordInformation(GrowDetailActivity.this.nid);
											pullToRefreshScrollView.setScrollY(0);
											GrowDetailActivity.this.page = 1;
										} else {
											JSONArray currentArray = obj.getJSONArray("data");
											// An empty page leaves page unchanged, so the next
											// pull-up asks for the same page again.
											if(currentArray.length() != 0){
												++GrowDetailActivity.this.page;
												for (int i = 0; i < currentArray.length(); i++)
													array.put(currentArray.get(i));
												adapter.notifyDataSetChanged();
											}
										}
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
	 * Deletes the current record. On success it shows a toast, sets MyApplication.reloadGrowData
	 * and finishes this screen.
	 */
	public void doDeleteGrowthRecordNote() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("nid", nid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.DELETE_CHILD_GROWTH_RECORD, params,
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
							JSONObject obj = API
									.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(
										GrowDetailActivity.this, obj)) {
									if (obj.getString("message")
											.equals("success")) {
										ToastShow(getString(R.string.delete_success));
										MyApplication.reloadGrowData = true;
										finish();
									} else {
										ToastShow(obj
												.getString("message"));
									}
								} else {
									ToastShow(obj
											.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Reads the outer array field directly, so replacing array in doGetCommentList takes effect at
	 * the next notifyDataSetChanged without setting the adapter again.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the index cannot be read, and getView then leaves the row unbound.
			Object object = null;
			try {
				object = array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			InnerItem item;
			// A row is inflated only when there is no recycled view. Its holder is cached in the
			// tag so later reuse skips findViewById.
			if (convertView == null) {
				item = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_details_comment,null);
				item.content = (TextView) convertView.findViewById(R.id.content);
				item.name = (TextView)convertView.findViewById(R.id.name);
				item.date = (TextView)convertView.findViewById(R.id.date);
				item.icon = (SmartImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(item);
			} else {
				item = (InnerItem) convertView.getTag();
			}
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null) {
				try {
					// "created" is parsed with format_time_1 and shown as month plus day with
					// localized suffixes. The content passes through the emoji formatter before it
					// is displayed.
					Date date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("created"));
					item.content.setText(MyApplication.mEmojiExpressManager.formatEmojiText(obj.getString("content")));
					item.name.setText(obj.getString("nickname"));
					item.date.setText(DateDeal.getMonth(date)+getString(R.string.month)+DateDeal.getDay(date)+getString(R.string.day));
					item.icon.setImageUrl(obj.getString("avatar"),R.drawable.avatar_default,R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				} catch (JSONException e) {
					 e.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * Holds the views of one comment row for reuse.
		 */
		public final class InnerItem {
			public TextView name,date,content;
			public SmartImageView icon;
		}
	}
}
