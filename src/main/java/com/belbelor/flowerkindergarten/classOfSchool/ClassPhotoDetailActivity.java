/*
 * Shows one class photo album, picked by the integer "paid" intent extra, and lets the user like
 * it, comment on it, edit it or delete it. doGetInformation stores the server's "data" and "exts"
 * objects in detailObj and extsObj, and refresh then copies the photos into imageArray for
 * GridAdapter and fills the header. doGetPhotoCommentList fills array for ListAdapter: it replaces
 * the list in refresh mode and appends to it in load-more mode, so loadMode must be set before
 * each call. Every request is an AsyncHttpClient post carrying token, deviceId and paid, and the
 * response handlers update the shared fields and views.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.UnScrollableGridView;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references and the JSON state that the asynchronous response handlers and both
 * adapters read. Each handler reads these fields as they are when its response arrives, not as
 * they were when the request was sent.
 */
public class ClassPhotoDetailActivity extends BaseActivity {
	
	/**
	 * The comment list and the photo grid, fed by ListAdapter and GridAdapter.
	 */
	private UnScrollableListView listView = null;
	private UnScrollableGridView gridView = null;
	private TextView likeTextView = null,commentTextView = null;
	private EditText commentEdit = null;
	private Button commentButton = null;
	private LinearLayout bottomLayout = null,settingLayout = null;
	
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	private SmartImageView iconView = null;
	private TextView dateTextView =null,nameTextView = null,textTextView = null;
	
	private ListAdapter adapter = null;
	private GridAdapter imageAdapter = null;
	private TextView photoCount = null,deleteButton = null,changeButton = null,shareButton = null;
	
	/**
	 * Loaded comments shown by ListAdapter. A refresh replaces the whole array and a load-more
	 * appends to it.
	 */
	private JSONArray array = new JSONArray();
	/**
	 * The "photos" array of the current details response; refresh replaces it with each new
	 * response.
	 */
	private JSONArray imageArray = new JSONArray();
	/**
	 * Album id from the intent, 0 when the extra is absent. The start-up loads and comment
	 * submission run only when it is above zero.
	 */
	private int paid = 0;		
	/**
	 * Both stay null until the first details response with message "success" arrives.
	 */
	private JSONObject detailObj = null,extsObj = null;
	/**
	 * Spinner shown while details load and while a delete runs. It is not cancelable, so only the
	 * response handlers dismiss it.
	 */
	private ProgressDialog mpDialog = null;
	/**
	 * Last comment page merged into array. A pull-up requests page + 1, and page grows only if
	 * that page comes back non-empty. Example: after page 1, a pull-up asks for "2"; if page 2 is
	 * empty, page stays 1 and the next pull-up asks for "2" again.
	 */
	private int page = 1;
	/**
	 * Once true, ListAdapter shows every loaded comment instead of at most 16. The first pull-up
	 * sets it and nothing in this class clears it.
	 */
	private boolean showAll = false;
	
	/**
	 * Read by the comment-list handler to decide between replacing and appending, so it must be
	 * set before the request is made.
	 */
	private int loadMode = LOAD_MODE_REFRESH;
	private static final int LOAD_MODE_REFRESH = 0,LOAD_MODE_MORE = 1;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_photo_detail);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		
		// Must run before the listeners and adapters below, because they use the fields it fills.
		initView();
		//用于上下拉刷新的模式
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		//上拉，下拉时显示的文字
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh),PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more),PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading),PullToRefreshBase.Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), PullToRefreshBase.Mode.BOTH);
		// Pull-down reloads the details and comment page 1; pull-up asks for the next comment
		// page.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Finishing the refresh right away retracts the header without waiting for the
				// response.
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_REFRESH;
				doGetInformation(paid);
				//刷新页面
				doGetPhotoCommentList(paid, "1");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				loadMode = LOAD_MODE_MORE;
				showAll = true;
				// For example, with page at 3 this requests page "4".
				doGetPhotoCommentList(paid, String.valueOf(page + 1));
			}
		});
		
		adapter = new ListAdapter(this);
		imageAdapter = new GridAdapter(this);
		listView.setAdapter(adapter);
		gridView.setAdapter(imageAdapter);
		
		// Read after the adapters are attached; both adapters are empty until the responses
		// arrive.
		paid = getIntent().getIntExtra("paid", 0);
		
		//得到点赞和评论的数量
		if(paid > 0){
			// doGetInformation also calls show; the details and comment handlers each call cancel.
			mpDialog.show();
			doGetInformation(paid);
		
			doGetPhotoCommentList(paid, "1");			//显示了评论
		}
		
		findViewById(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {  //评论
			
			@Override
			public void onClick(View v) {
				// Toggles the comment input bar. Showing it focuses the text field and toggles the
				// soft keyboard; hiding it closes the keyboard through the field's window token.
				if(bottomLayout.getVisibility() == View.GONE){
					bottomLayout.setVisibility(View.VISIBLE);
					commentEdit.setFocusableInTouchMode(true);
					commentEdit.requestFocus();
					commentEdit.findFocus();
					commentEdit.setFocusable(true);
					
					InputMethodManager imm = (InputMethodManager)commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				
				}else {
					bottomLayout.setVisibility(View.GONE);
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
			}
		});
		
		findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {  //点赞
			
			@Override
			public void onClick(View v) {
				//判断是否可以点赞
				try {
					// Liking is allowed only while the server's "allowFavour" value reads as the
					// string "true". Otherwise the user gets the like-again message and no request
					// is sent. Until the album's details have arrived the tap does nothing.
					if(extsObj == null)
						return;
					if(extsObj.getString("allowFavour").equals("true")){
						RequestParams params = new RequestParams();
						params.put("token", MyApplication.token);
						params.put("deviceId", MyApplication.DEVICEID);
						params.put("paid", paid);
						AsyncHttpClient client = new AsyncHttpClient();
						// On success the like label is set from data.count, and the details are
						// fetched again so that favourCount and allowFavour reflect the new like.
						client.post(API.ROOT_URL + API.PHOTO_LIKE, params, new AsyncHttpResponseHandler(){

							@Override
							public void onFailure(int stateCode, Header[] header,
									byte[] data, Throwable error) {
								// A network failure only shows the error's text as a toast.
								ToastShow(error.toString());
							}

							@Override
							public void onSuccess(int stateCode, Header[] header,
									byte[] data) {
								if(stateCode == 200){
									JSONObject obj = API.stringToJSONObject(new String(data));
									try {
										// When API.dueWithResponse returns false, the server's
										// message is shown instead; a true result with a message
										// other than "success" shows nothing.
										if(API.dueWithResponse(ClassPhotoDetailActivity.this, obj)){
											if(obj.getString("message").equals("success")){
												likeTextView.setText(String.format( getString(R.string.like), obj.getJSONObject("data").getString("count")));
												doGetInformation(paid);
											}
										}else{
											ToastShow(obj.getString("message"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
							
						});
					}else{
						ToastShow(getString(R.string.like_again));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		commentButton.setOnClickListener(new View.OnClickListener() {   //提交评论
			
			@Override
			public void onClick(View v) {
				// Submits only with a known album id and non-empty text; empty text gets a prompt
				// toast.
				if(paid > 0){
					String content = commentEdit.getText().toString();
					if(content.length() != 0){
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// The text was already copied into content, so clearing the field on the
						// next lines does not change what is sent.
						doComment(paid, content);
						bottomLayout.setVisibility(View.GONE);
						commentEdit.setText("");
					}else{
						ToastShow(getString(R.string.place_write_content));
					}
				}
			}
		});
		
		
		findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows or hides the settings menu that holds delete, change and share.
				if(settingLayout.getVisibility() == View.VISIBLE){
					settingLayout.setVisibility(View.GONE);
				}else{
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the positive button starts doDeletePhoto. The menu is hidden as soon as the
				// dialog appears, whichever button is pressed later.
				Dialog alertDialog = new AlertDialog.Builder(ClassPhotoDetailActivity.this)
					.setIcon(R.drawable.warning).setTitle(getString(R.string.delete_photo_album_hint))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							doDeletePhoto();
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
				alertDialog.show();
				settingLayout.setVisibility(View.GONE);
			}
		});
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the create screen in modify mode, passing the full detail JSON as a string
				// under "detailObj".
				Intent intent = new Intent(ClassPhotoDetailActivity.this, ClassPhotoCreateActivity.class);
				intent.putExtra("detailObj", detailObj.toString());
				intent.putExtra("isModify", true);
				startActivity(intent);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Share only closes the settings menu.
				settingLayout.setVisibility(View.GONE);
			}
		});
		
		// When MyApplication.ROLE equals 16 the settings entry is hidden, so delete, change and
		// share cannot be reached.
		if(MyApplication.ROLE == 16){
			findViewById(R.id.setting).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Reloads the details when MyApplication.reloadPhotoList is set. The flag is not cleared here,
	 * so it stays in force for every later resume.
	 */
	protected void onResume() {
		super.onResume();
		if(MyApplication.reloadPhotoList && paid > 0){
			doGetInformation(paid);
		}
	};
	
	
	/**
	 * Binds view fields from the layout; each cast must match the type of the view declared in the
	 * layout.
	 */
	public void initView(){
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
		gridView = (UnScrollableGridView) findViewById(R.id.unScrollableGridView);
		
		likeTextView = (TextView) findViewById(R.id.like);
		commentTextView = (TextView) findViewById(R.id.comment);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		commentButton = (Button) findViewById(R.id.comment_button);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		iconView = (SmartImageView) findViewById(R.id.icon);
		dateTextView = (TextView) findViewById(R.id.date);
		nameTextView = (TextView) findViewById(R.id.name);
		textTextView = (TextView) findViewById(R.id.text);
		photoCount = (TextView) findViewById(R.id.photo_count);
		deleteButton = (TextView) findViewById(R.id.delete);
		changeButton = (TextView) findViewById(R.id.change);
		shareButton = (TextView) findViewById(R.id.share);
	}
	
	/**
	 * Does nothing until detailObj exists. Its three try blocks fail independently: a missing
	 * "photos" key keeps the old grid, yet the names and the like and comment labels are still
	 * filled.
	 */
	public void refresh(){
		if(detailObj != null){
			try {
				imageArray = detailObj.getJSONArray("photos");
				imageAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Uses imageArray's length, so a response without "photos" shows the previous count.
			photoCount.setText(String.format(getString(R.string.count_picture), imageArray.length()));
			
			
			try {
				dateTextView.setText(detailObj.getString("created"));
				nameTextView.setText(detailObj.getString("nickname"));
				
				// The counts are compared as strings: a "0" shows the plain like prompt, and any
				// other value is formatted into the label.
				if(!detailObj.getString("favourCount").equals("0")){
					likeTextView.setText(String.format( getString(R.string.like), detailObj.getString("favourCount")));
				}else{
					likeTextView.setText(getString(R.string.i_like));
				}
				if(!detailObj.getString("commentCount").equals("0")){
					commentTextView.setText(String.format(getString(R.string.content), detailObj.getString("commentCount")));
				}else{
					commentTextView.setText(getString(R.string.i_content));
				}
				
				// An empty description hides the text view, so no blank line is left.
				if(detailObj.getString("description").length() != 0){
					textTextView.setText(detailObj.getString("description"));
					textTextView.setVisibility(View.VISIBLE);
				}else{
					textTextView.setVisibility(View.GONE);
				}
				
				iconView.setImageUrl(detailObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				// allowModify controls both the change button and the lin_1 view beside it.
				if(extsObj.getBoolean("allowModify")){
					changeButton.setVisibility(View.VISIBLE);
					findViewById(R.id.lin_1).setVisibility(View.VISIBLE);
				}else{
					changeButton.setVisibility(View.GONE);
					findViewById(R.id.lin_1).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the system back key through back so the keyboard is hidden before the activity
	 * finishes.
	 */
	public void onBackPressed() {
		back(null);
	};
	
	/**
	 * The View parameter lets this serve as a click handler; onBackPressed passes null.
	 */
	public void back(View view){
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		finish();
	}
	
	
	/**
	 * Shows the spinner and posts the album id. A "success" response stores "data" and "exts" and
	 * calls refresh; any other outcome leaves the current state as it was.
	 */
	public void doGetInformation(int paid){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("paid", paid);
		
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.PHOTOS_DETAILS, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				mpDialog.cancel();
				// Only status 200 is parsed; any other success code just dismisses the spinner.
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassPhotoDetailActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								// detailObj is set before "exts" is read, so if "exts" is missing
								// the exception skips refresh while detailObj already holds the
								// new data.
								detailObj = obj.getJSONObject("data");
								extsObj = obj.getJSONObject("exts");
								refresh();
							}
						}else{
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
	 * Posts the comment text. On "success" it reloads comment page 1 in refresh mode, and that
	 * handler also fetches the details again, which updates the comment count.
	 */
	public void doComment(int paid,String content){
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("paid", paid);
		params.put("content", content);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.PHOTO_COMMENT, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				mpDialog.cancel();
				if(stateCode == 200){
					try {
						JSONObject obj = API.stringToJSONObject(new String(data));
						if(API.dueWithResponse(ClassPhotoDetailActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								loadMode = LOAD_MODE_REFRESH;
								doGetPhotoCommentList(paid, "1");
								
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}else{
								ToastShow(obj.getString("message"));
							}
						}else{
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
	 * The page travels as a string. Refresh mode replaces array, fetches the details, scrolls to
	 * the top and resets page to 1. Load-more mode appends a non-empty result and advances page.
	 * Example: page 2 with 10 items returned adds 10 rows and sets page to 3.
	 */
	public void doGetPhotoCommentList(int paid,String page){
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("paid", paid);
		params.put("page", page);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.PHOTO_LIST_COMMENTS, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int stateCode, Header[] header,
					byte[] data, Throwable error) {
				// A failure also ends any running pull animation before the spinner is dismissed.
				pullToRefreshScrollView.onRefreshComplete();
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header,
					byte[] data) {
				mpDialog.cancel();
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassPhotoDetailActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								if(loadMode == LOAD_MODE_REFRESH){
									array = obj.getJSONArray("data");
									adapter.notifyDataSetChanged();
									doGetInformation(paid);
									pullToRefreshScrollView.setScrollY(0);
									// The parameter named page hides the field, so the field is
									// reached through the outer instance.
									ClassPhotoDetailActivity.this.page = 1;
								}else{
									JSONArray currentArray = obj.getJSONArray("data");
									if(currentArray.length() != 0){
										ClassPhotoDetailActivity.this.page++;
										for(int i =0;i<currentArray.length();i++){
											array.put(currentArray.get(i));
										}
										adapter.notifyDataSetChanged();
									}
									
								}
							}
						}else{
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}});
	}
	
	
	/**
	 * Reads the outer array at every call instead of keeping its own copy, so replacing the field
	 * and calling notifyDataSetChanged is enough.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;  
		
		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context); 
		}

		/**
		 * Until the first pull-up sets showAll, the list shows at most 16 comments. With 20 loaded,
		 * 16 rows appear; with 9 loaded, 9 rows appear.
		 */
		@Override
		public int getCount() {
			int count = 16;
			
			if(showAll){
				count = array.length();
			}else{
				if(array.length() <= 16){
					count = array.length();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position is out of range; getView then leaves that row's texts
			// as they were.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates each row once and keeps its child views in an InnerItem stored in the tag,
			// so recycled rows skip the findViewById lookups.
			InnerItem innerItem = null;
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = this.mInflater.inflate(R.layout.adapter_details_comment, null); 
				innerItem.content = (TextView) convertView.findViewById(R.id.content);
				innerItem.name = (TextView) convertView.findViewById(R.id.name);
				innerItem.date = (TextView) convertView.findViewById(R.id.date);
				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				
				convertView.setTag(innerItem);
			}else{
				innerItem = (InnerItem) convertView.getTag();
			}
			JSONObject obj = (JSONObject) getItem(position);
			Date date = null;
			if(obj != null){
				try {
					// "created" is parsed with DateDeal.format_time_1 and shown only as a month
					// and a day, each followed by its localized suffix.
					date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("created"));
					innerItem.content.setText(obj.getString("content"));
					innerItem.name.setText(obj.getString("nickname"));
					innerItem.date.setText(
							DateDeal.getMonth(date) + getString(R.string.month) + 
							DateDeal.getDay(date) + getString(R.string.day));
					innerItem.icon.setImageUrl(obj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default,MyApplication.mLoginManager.getAvatarMaskImage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		/**
		 * Caches the row's views so they are looked up only once.
		 */
		public final class InnerItem {
			public TextView content,name,date;
			public SmartImageView icon;
		}
		
	}
	
	
	/**
	 * Shows the album's photo thumbnails from imageArray; the per-item delete button is always
	 * hidden on this screen.
	 */
	public class GridAdapter extends BaseAdapter{
		private LayoutInflater mInflater;  
		
		public GridAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount() {
			// Yields zero rows if imageArray is null.
			return imageArray != null ? imageArray.length() : 0 ;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				object = imageArray.get(position);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			InnerItem innerItem = null;
			if (convertView == null) {
				innerItem = new InnerItem();
				
				convertView = this.mInflater.inflate(R.layout.adapter_image_item, null); 
				innerItem.delete = (ImageButton) convertView.findViewById(R.id.delete);
				innerItem.image = (SmartImageView) convertView.findViewById(R.id.smartImageView);
				
				// The listener is attached once per inflated view and reads the position from the
				// view tag set on each bind, so a recycled cell opens the photo it currently
				// shows.
				innerItem.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ClassPhotoDetailActivity.this, ImagePagerActivity.class);
						try {
							
							// Builds a list of objects with a "filePath" key from every photo url
							// in detailObj, then passes it to the pager together with the clicked
							// photo's url.
							JSONArray urlArray = new JSONArray();
							for(int i =0;i<detailObj.getJSONArray("photos").length();i++){
								urlArray.put(new JSONObject().put("filePath", detailObj.getJSONArray("photos").getJSONObject(i).getString("url")));
							}
							
							// the clicked position is stored in the view tag since the view is recycled
							int position = Integer.parseInt(v.getTag().toString());
							intent.putExtra("filePath", detailObj.getJSONArray("photos").getJSONObject(position).getString("url"));
							intent.putExtra("images", urlArray.toString());
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				
				convertView.setTag(innerItem);
			}else{
				innerItem = (InnerItem) convertView.getTag();
			}
			// Set on every bind, including for recycled views, because the click listener parses
			// this tag with Integer.parseInt.
			innerItem.image.setTag(position);
			innerItem.delete.setVisibility(View.GONE);
			JSONObject obj = (JSONObject) getItem(position);
			if(obj != null){
				try {
					// Loads the "thumbnail" url, with loading_image as both placeholder images.
					innerItem.image.setImageUrl(obj.getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		public final class InnerItem {
			public SmartImageView image;
			public ImageButton delete;
		}
		
	}
	
	
	
	
	
	/**
	 * Shows the spinner and posts the album id for deletion. On "success" it shows a toast, sets
	 * MyApplication.reloadPhotoList and finishes the activity.
	 */
	public void doDeletePhoto() {
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("paid", paid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.DELETE_PHOTOS, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				
				if(stateCode == 200){
					JSONObject obj = API.stringToJSONObject(new String(data));
					try {
						if(API.dueWithResponse(ClassPhotoDetailActivity.this, obj)){
							if(obj.getString("message").equals("success")){
								
								ToastShow(getString(R.string.delete_success));
								// Set before finish so screens that read this flag know to reload
								// their photo list; this activity's onResume reads it too.
								MyApplication.reloadPhotoList = true;
								finish();
								
							}else{
								ToastShow(obj.getString("message"));
							}
						}else{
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
