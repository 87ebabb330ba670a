/*
 * Shows the class photo posts as a paged list inside a pull-to-refresh scroll view, fetched by
 * POST into a shared JSONArray that the inner adapter reads directly. Pulling down resets the
 * paging cursor (index, lastPaid) and replaces the list. Pulling up sends the cursor from the
 * previous response and appends the new page. isLoading keeps requests from overlapping, and a
 * flag on MyApplication forces a full reload on resume. Tapping a row opens the post's detail by
 * its paid, and tapping a thumbnail opens a pager over all photos of that post.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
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
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 全班相册
public class ClassPhotoActivity extends BaseActivity {
	private PullToRefreshScrollView pullToRefreshScrollView = null;
	private UnScrollableListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Stays null until the first successful refresh; getCount treats null as an empty list.
	 */
	private JSONArray array = null;

	/**
	 * Paging cursor sent with every request: both zero asks for the first page, and after each
	 * success both are overwritten from the response's exts.
	 */
	private int index;
	private int lastPaid;
	/**
	 * Set just before a request is posted and cleared in both callbacks, so calls made while a
	 * page is in flight are ignored.
	 */
	private boolean isLoading;
	private ProgressDialog mpDialog = null;
	/**
	 * Read in onSuccess to choose between replacing array and appending to it, so callers set it
	 * before calling doGetPhotoList.
	 */
	private int loadMode;
	private final static int LOAD_MODE_REFRESH = 0;
	private final static int LOAD_MODE_MORE = 1;

	/**
	 * Copied from exts.displayMore after each success; when false, pulling up shows a hint and
	 * sends no request.
	 */
	private boolean displayMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_class_photo);

		// The dialog cannot be dismissed by the user; only the mpDialog.cancel calls in the
		// response callbacks close it.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.loading));
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);

		pullToRefreshScrollView.setMode(Mode.BOTH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), Mode.BOTH);
		pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), Mode.BOTH);
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull header is released at once, so the request runs with no refreshing
				// indicator.
				pullToRefreshScrollView.onRefreshComplete();
				// A pull while a page is on its way is dropped, so that page keeps its mode.
				if (isLoading)
					return;
				// A zero cursor plus REFRESH mode makes the response replace the whole list.
				index = 0;
				lastPaid = 0;
				loadMode = LOAD_MODE_REFRESH;
				doGetPhotoList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefreshScrollView.onRefreshComplete();
				if (displayMore == false) {
					ToastShow(getString(R.string.load_all_hint));
					return;
				}
				if (isLoading)
					return;
				// index and lastPaid are left as the last response set them, so this request asks
				// for the page after it.
				loadMode = LOAD_MODE_MORE;
				doGetPhotoList();
			}
		});

		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(ClassPhotoActivity.this, ClassPhotoDetailActivity.class);
					// Rows map one to one onto array entries, so position indexes the post
					// directly; a post without paid only logs the exception and opens nothing.
					intent.putExtra("paid", array.getJSONObject(position).getInt("paid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// The empty view is sized to the full display height and added to the list's parent;
		// setEmptyView shows it whenever getCount is 0, with wording that depends on ROLE.
		TextView empty = new TextView(this);
		empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(20);
		empty.setTextColor(getResources().getColor(R.color.light_grey));
		empty.setText(MyApplication.ROLE == 16 ? getString(R.string.empty_photo_list) : getString(R.string.create_photo_list));
		empty.setVisibility(View.GONE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		ClassPhotoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		empty.setHeight(displayMetrics.heightPixels);
		((ViewGroup) listView.getParent()).addView(empty);
		listView.setEmptyView(empty);

		// For ROLE 16 the edit button is hidden; other roles use it to open the create screen with
		// isModify false.
		if (MyApplication.ROLE == 16) {
			findViewById(R.id.edit).setVisibility(View.GONE);
		} else {
			findViewById(R.id.edit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ClassPhotoActivity.this, ClassPhotoCreateActivity.class);
					intent.putExtra("isModify", false);
					startActivity(intent);
				}
			});
		}

		// Fields start at zero, so loadMode is LOAD_MODE_REFRESH and the cursor is empty: this
		// call fetches the first page.
		mpDialog.show();
		doGetPhotoList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is shared through MyApplication and cleared here after the reload starts, so
		// one setting causes one reload.
		if (MyApplication.reloadPhotoList) {
			loadMode = LOAD_MODE_REFRESH;
			index = 0;
			lastPaid = 0;
			mpDialog.show();
			doGetPhotoList();
			MyApplication.reloadPhotoList = false;
		}
	}

	public void doGetPhotoList() {
		// Returns while a request is in flight, so an overlapping call changes nothing.
		if (isLoading) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("index", index);
		params.put("lastPaid", lastPaid);

		AsyncHttpClient httpClient = new AsyncHttpClient();
		String requestUrl = API.ROOT_URL + API.GET_PHOTO_LIST;
		isLoading = true;
		httpClient.post(requestUrl, params, new AsyncHttpResponseHandler() {
			// A failure changes neither array nor the cursor, so the next pull resends the same
			// request.
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				mpDialog.cancel();
				isLoading = false;
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// Any status other than 200 skips parsing and only reaches the cleanup at the end.
				if (statusCode == 200) {
					String result = new String(binaryData);
					JSONObject json = API.stringToJSONObject(result);
					try {
						// When dueWithResponse rejects the response, the server's message is shown
						// as a toast; otherwise data is used only if message is "success".
						if (API.dueWithResponse(ClassPhotoActivity.this, json)) {
							if (json.getString("message").equals("success")) {
								// exts is read before the list changes, so a response without it
								// leaves the list untouched.
								JSONObject exts = json.getJSONObject("exts");
								// Example: with 10 posts shown, a MORE page of 10 gives 20 rows,
								// while a REFRESH of 10 gives 10; an empty MORE page causes no
								// redraw.
								if (loadMode == LOAD_MODE_REFRESH) {
									array = json.getJSONArray("data");
									adapter.notifyDataSetChanged();
								} else {
									JSONArray temp = json.getJSONArray("data");
									if (temp.length() != 0) {
										for (int i = 0; i < temp.length(); i++) {
											array.put(temp.get(i));
										}
										adapter.notifyDataSetChanged();
									}
								}
								displayMore = exts.getBoolean("displayMore");
								index = exts.getInt("index");
								lastPaid = exts.getInt("lastPaid");
								MyApplication.mDataSyncManager.reloadHintData();
							}
						} else {
							ToastShow(json.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs on every success path, including caught exceptions and non-200 codes, so
				// the dialog and the loading flag are always released.
				mpDialog.cancel();
				isLoading = false;
			}
		});
	}

	/**
	 * Back goes through back, which finishes the activity; its View argument is not used.
	 */
	public void onBackPressed() {
		back(null);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Reads the outer array directly rather than a copy, so notifyDataSetChanged after each
	 * replace or append is what redraws the rows.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				// An out-of-range position throws JSONException here and yields null, which
				// getView checks before binding.
				return array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final InnerItem innerItem;
			// Rows are recycled: views and the shared thumbnail listener are set up once per
			// inflated row, and per-position data is rebound below on every call.
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_class_photo, null);
				innerItem.text = (TextView) convertView.findViewById(R.id.text);
				innerItem.name = (TextView) convertView.findViewById(R.id.name);
				innerItem.date = (TextView) convertView.findViewById(R.id.date);
				innerItem.count = (TextView) convertView.findViewById(R.id.count);
				innerItem.photoCount = (TextView) convertView.findViewById(R.id.photo_count);
				innerItem.icon = (SmartImageView) convertView.findViewById(R.id.icon);
				innerItem.photoNine = convertView.findViewById(R.id.photo_show);

				innerItem.photos[0] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_01);
				innerItem.photos[1] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_02);
				innerItem.photos[2] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_03);
				innerItem.photos[3] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_04);
				innerItem.photos[4] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_05);
				innerItem.photos[5] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_06);
				innerItem.photos[6] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_07);
				innerItem.photos[7] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_08);
				innerItem.photos[8] = (SmartImageView) innerItem.photoNine.findViewById(R.id.photo_09);

				// 标签 = 列表位置 * 1000000 + 照片位置
				OnClickListener photoClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: tag 3000005 gives list position 3 and photo 5.
						int listPosition = Integer.parseInt(v.getTag().toString()) / 1000000;
						int photoPosition = Integer.parseInt(v.getTag().toString()) % 1000000;
						Intent intent = new Intent(ClassPhotoActivity.this, ImagePagerActivity.class);
						try {
							// Every photo url of the post is wrapped as {"filePath": url} and sent
							// as a string, together with the url of the tapped photo.
							JSONArray images = new JSONArray();
							JSONObject temp = array.getJSONObject(listPosition);
							for (int i = 0; i < temp.getJSONArray("photos").length(); i++) {
								images.put(new JSONObject().put("filePath", temp.getJSONArray("photos").getJSONObject(i).getString("url")));
							}
							intent.putExtra("filePath", temp.getJSONArray("photos").getJSONObject(photoPosition).getString("url"));
							intent.putExtra("images", images.toString());
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				for (int i = 0; i < 9; i++) {
					innerItem.photos[i].setOnClickListener(photoClickListener);
				}

				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			for (int i = 0; i < 9; i++) {
				// Tags are reset on every bind because a recycled row may now show a different
				// post.
				innerItem.photos[i].setTag(position * 1000000 + i);
			}

			JSONObject json = (JSONObject) getItem(position);
			if (json != null) {
				try {
					// Visibility is set both ways on each bind so a recycled row does not keep the
					// previous post's state.
					if (json.getString("description").length() != 0) {
						innerItem.text.setText(json.getString("description"));
						innerItem.text.setVisibility(View.VISIBLE);
					} else {
						innerItem.text.setVisibility(View.GONE);
					}
					innerItem.name.setText(json.getString("nickname"));
					innerItem.date.setText(json.getString("created"));

					JSONArray photos = json.getJSONArray("photos");
					// Example: a post with 4 photos shows slots 0 to 3 with thumbnails and hides 4
					// to 8; slots beyond nine are never shown.
					for (int i = 0; i < 9; i++) {
						if (i < photos.length()) {
							innerItem.photos[i].setVisibility(View.VISIBLE);
							innerItem.photos[i].setImageUrl(photos.getJSONObject(i).getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
						} else {
							innerItem.photos[i].setVisibility(View.GONE);
						}
					}
					// The avatar falls back to the default drawable and is drawn with the mask
					// image from the login manager.
					innerItem.icon.setImageUrl(json.getString("avatar"), R.drawable.avatar_default,
							R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());

					// The count uses the full photos length, so a post with 12 photos shows 9
					// thumbnails but a count of 12.
					innerItem.count.setText(String.format(getString(R.string.count_picture), photos.length()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return convertView;
		}

		/**
		 * Holds one row's views; photos has nine fixed slots filled from photo_01 through
		 * photo_09.
		 */
		public final class InnerItem {
			public TextView text, name, date, count, photoCount;
			public SmartImageView icon; // 头像
			public SmartImageView[] photos = new SmartImageView[9];
			public View photoNine;
		}
	}
}
