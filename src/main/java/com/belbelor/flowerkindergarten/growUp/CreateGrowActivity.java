/*
 * Builds the form for creating or editing a growth record, with a note capped at 256 characters,
 * height, weight, a shot date, a public switch and up to nine photos. In edit mode the fields and
 * photos come from a JSON extra; otherwise the date, tags and any preset images come from intent
 * extras. Chosen or captured photos land in imagePathList and are compressed on a worker thread,
 * and mHandler then starts a chain of single-image uploads on the main thread, each started from
 * the previous response. Each uploaded image adds a thumbnail and a URL to two lists that refresh,
 * the viewer and deletion all read by the same index. The complete button posts the collected URLs
 * with the form values to the publish or modify endpoint.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建或修改成长记录活动
 */
public class CreateGrowActivity extends BaseActivity {
	private EditText contentEdit = null;
	private EditText heightEdit = null;
	private EditText weightEdit = null;
	private TextView dateEdit = null;
	private Switch publicSwitch = null;
	private TextView countView = null;
	/**
	 * Each of these three arrays has one entry per slot, filled by initView, so index i in each
	 * refers to the same photo slot.
	 */
	private SmartImageView[] photos = null;
	private ImageButton[] deleteButtons = null;
	private View[] photoOnes =  null;
	/**
	 * One progress dialog is shared by compression, upload and publishing. Because it cannot be
	 * cancelled, the form stays blocked until code dismisses it.
	 */
	private ProgressDialog mpDialog = null;

	/**
	 * These hold the form values read when complete is pressed. shot is the date-time string sent
	 * to the server and shown, reformatted, in dateEdit.
	 */
	private String content = "";
	private String height = "";
	private String weight = "";
	private String isPublic = "1";
	private String shot = "";
	/**
	 * Thumbnails and full URLs are added and removed in pairs, so position i in one list matches
	 * position i in the other.
	 */
	private List<String> imageThumbnailsList = new ArrayList<String>();
	private List<String> imageUrlList = new ArrayList<String>();
	/**
	 * These are local paths waiting for compression. Each new selection or capture replaces the
	 * list.
	 */
	private List<String> imagePathList = new ArrayList<String>();
	/**
	 * These tags are sent with every upload, and each successful upload appends the key the server
	 * returned.
	 */
	private List<String> tagList = new ArrayList<String>();
	/**
	 * These are the compressed files of the current batch, indexed by uploadPosition. An entry
	 * stays null if compression threw.
	 */
	private File[] images = null;
	private File picFile = null;
	private JSONObject detailObj = new JSONObject();
	/**
	 * uploadPosition is the index of the image being uploaded. imageOnceCount is the batch size
	 * shown in the progress text.
	 */
	private int uploadPosition = 0;
	private int imageOnceCount = 0;
	/**
	 * The value 9 matches the nine include views wired up in initView.
	 */
	private int maxCount = 9;

	private boolean isModify = false;
	private Thread uploadThread = null;

	/**
	 * The chooser listener is registered through a static setter in onResume.
	 */
	private ChooseImageActivity.OnChooseImageListener  chooseImageListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grow_create);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		isModify = getIntent().getBooleanExtra("isModify", false);
		// initView must run before the branches below, because they write into the views it looks
		// up.
		initView();
		if(isModify)
		{
			try {
				// All fields are read inside a single try, so a missing key leaves the fields
				// after it unset and skips the photo list.
				detailObj = API.stringToJSONObject(getIntent().getStringExtra("detailObj"));
				contentEdit.setText(detailObj.getString("description"));
				heightEdit.setText(detailObj.getString("height"));
				weightEdit.setText(detailObj.getString("weight"));
				shot = detailObj.getString("shot");
				dateEdit.setText(DateDeal.format(DateDeal.format_date,shot));
				// A status of 1 turns the switch on, and any other value turns it off.
				if(Integer.valueOf(detailObj.getString("status")) == 1)
				 {
					 publicSwitch.setChecked(true);
				 }
				else
				{
					publicSwitch.setChecked(false);
				}
				for(int i = 0; i < detailObj.getJSONArray("photos").length();i++)
				{
					imageThumbnailsList.add(detailObj.getJSONArray("photos").getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(detailObj.getJSONArray("photos").getJSONObject(i).getString("url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((TextView)findViewById(R.id.title)).setText(getString(R.string.modify_grow));
		}
		else
		{
			((TextView)findViewById(R.id.title)).setText(getString(R.string.create_grow));
			shot = getIntent().getStringExtra("shot");
			// When no shot extra is given, or it is empty, the current time in format_time_1 is
			// used.
			if(shot == null || shot.length() == 0) {
				shot = DateDeal.getToDay(DateDeal.format_time_1);
			}
			dateEdit.setText(DateDeal.format(DateDeal.format_date,shot));

			// The tags extra is split on commas, and a missing extra gives an empty list. The
			// result is wrapped in an ArrayList because the fixed-size Arrays.asList list would
			// reject the adds done after each upload.
			tagList = new ArrayList<String>(getIntent().getStringExtra("tags") != null ? Arrays.asList(getIntent().getStringExtra("tags").split(",")) : new ArrayList<String>());
			JSONArray imageArray = API.stringToJSONArray(getIntent().getStringExtra("images"));
			try {
				// The null check sits in the loop condition, so an unparsable images extra adds
				// nothing.
				for(int i = 0; imageArray != null && i < imageArray.length(); i++)
				{
					imageThumbnailsList.add(imageArray.getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(imageArray.getJSONObject(i).getString("url"));
				}
			} catch (JSONException e) {
			}
		}
		// refresh runs after both lists are filled, so the slots show the preset photos.
		refresh();
		publicSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.grow_public_hint).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		dateEdit.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View v) {

				// The shown text is split on dashes into year, month and day. The month is lowered
				// by one because DatePicker months start at zero.
				String[] dateArray = dateEdit.getText().toString().split("-");
				int year=Integer.parseInt(dateArray[0]);
				int month=Integer.parseInt(dateArray[1])-1;
				int day=Integer.parseInt(dateArray[2]);


				DatePickerDialog dialog = new DatePickerDialog(CreateGrowActivity.this,new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker
												  datePicker, int year, int month, int day)
					{
						// The picked month is raised back by one and zero-padded. shot then keeps
						// the picked date joined to the current time of day, taken from the part
						// after the space in today's format_time_1 string.
						String DateStr = String.format("%d-%02d-%02d", year, month+1, day);
						shot = (DateStr
								+" "+DateDeal.getToDay(DateDeal.format_time_1).split(" ")[1] );
						dateEdit.setText(DateStr);
					}
				},
						year, month,day);
				// The picker does not allow future dates.
				dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); //设置最大日期
				dialog.show();
			}
		});
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text longer than 256 characters is cut back to 256. The setText call fires this
				// watcher again, but the length is then 256, so it does not loop.
				if (s.length() > 256) {
					Toast.makeText(CreateGrowActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					contentEdit.setText(s.subSequence(0, 256));
					contentEdit.setSelection(256);
				}
			}
		});
		/**
		 *确定选择照片
		 */
		chooseImageListener = new ChooseImageActivity.OnChooseImageListener() {
			@Override
			public void onChoose(List<String> list) {
				// An empty selection does nothing. Otherwise the chosen paths are handed to the
				// compression thread.
				if(list.size() != 0)
				{
					mpDialog.setMessage(getString(R.string.compress));
					mpDialog.show();
					imagePathList = list;
					uploadThread = new Thread(compressionRunnable);
					uploadThread.start();
				}
			}
		};
		findViewById(R.id.complete_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(heightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(weightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				content = contentEdit.getText().toString();
				height = heightEdit.getText().toString();
				weight = weightEdit.getText().toString();
				// The switch maps to status "1" when on and "2" when off.
				if(publicSwitch.isChecked())
				{
					isPublic = "1";
				}
				else
				{
					isPublic = "2";
				}
				// Only images that finished uploading have URLs here. With none, publishing is
				// refused with a toast.
				String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
				if(urlList.length != 0) {
					doPublishGrowRecord(urlList, content, height, weight, isPublic);
				}
				else
				{
					ToastShow(getString(R.string.add_least_one_picture));
				}
			}
		});
	}
	/**
	 * This is also reached from onBackPressed with a null view. It hides the keyboard for all
	 * three inputs, then asks before finishing.
	 */
	public void back(View view) {
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(heightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(weightEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		Dialog alertDialog = new AlertDialog.Builder(this).
				setIcon(R.drawable.warning).
				setTitle(getString(R.string.are_you_sure_exit_edit)).
				setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						CreateGrowActivity.this.finish();
					}
				}).
				setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).
				create();
		alertDialog.show();

	}

	/**
	 * 初始化九张照片显示及编辑
	 */
	public void initView() {
		contentEdit = (EditText) findViewById(R.id.content);
		heightEdit = (EditText) findViewById(R.id.height);
		weightEdit = (EditText) findViewById(R.id.weight);
		dateEdit = (TextView)findViewById(R.id.date);
		publicSwitch = (Switch)findViewById(R.id.switch_01);
		countView = (TextView) findViewById(R.id.photo_count);

		// The nine photo slots are include views inside the photo_show container.
		View photoNine = findViewById(R.id.photo_show);
		photoOnes = new View[maxCount];
		photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
		photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
		photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
		photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
		photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
		photoOnes[5] = photoNine.findViewById(R.id.photo_include_06);
		photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
		photoOnes[7] = photoNine.findViewById(R.id.photo_include_08);
		photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);

		photos = new SmartImageView[maxCount];
		deleteButtons = new ImageButton[maxCount];

		for (int i = 0; i < maxCount; i++) {
			photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
			deleteButtons[i] = (ImageButton) photoOnes[i].findViewById(R.id.delete);
			// Listeners read this tag back to learn which slot was tapped.
			photos[i].setTag(i);
			deleteButtons[i].setTag(i);
		}
	}
	/**
	 * 刷新照片显示
	 */
	public  void  refresh(){

		// With three thumbnails, slots 0 to 2 show photos with delete buttons, slot 3 shows the
		// add tile, and slots 4 to 8 are hidden. With nine thumbnails, i never equals the size, so
		// no add tile appears.
		for (int i = 0; i < maxCount; i++) {
			if (i < imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photoOnes[i].setVisibility(View.VISIBLE);
				deleteButtons[i].setVisibility(View.VISIBLE);
				// Loading and failure both show the loading_image drawable.
				photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
				photos[i].setOnClickListener(photoClickListener);
				deleteButtons[i].setOnClickListener(deleteImageClickListener);
			} else if (i == imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photoOnes[i].setVisibility(View.VISIBLE);
				deleteButtons[i].setVisibility(View.GONE);
				photos[i].setImageResource(R.drawable.image_add_unfocused);
				photos[i].setOnClickListener(addImageClickListener);
			} else {
				photos[i].setVisibility(View.GONE);
				photoOnes[i].setVisibility(View.GONE);
			}
		}
		countView.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));

	}


	/**
	 * 照片点击缩放
	 */
	private OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CreateGrowActivity.this, ImagePagerActivity.class);
			try {
				JSONArray urlArray = new JSONArray();
				// The viewer receives every URL wrapped as a filePath object, plus the tapped one
				// selected by the slot tag.
				for (int i = 0; i < imageUrlList.size(); i++)
					urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
				intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
				intent.putExtra("images", urlArray.toString());
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 添加图片
	 */
	private OnClickListener addImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When all nine slots are full, the tap does nothing.
			if (imageThumbnailsList.size() < maxCount) {
				final CharSequence[] items = {getResources().getString(R.string.album), getResources().getString(R.string.take_a_picture)};

				AlertDialog.Builder builder = new AlertDialog.Builder(CreateGrowActivity.this);
				builder.setTitle(R.string.photo_source);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent photoPickerIntent = new Intent(CreateGrowActivity.this, ChooseAlbumActivity.class);

							// The album picker may select only the remaining capacity; with four
							// photos it allows five.
							photoPickerIntent.putExtra("maxCount", maxCount - imageThumbnailsList.size());
							startActivity(photoPickerIntent);
						} else {
							// This branch runs for item 1, so which, used as the request code, is
							// 1, the value onActivityResult checks.
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The capture always targets the same temp_image.jpg, so each capture
							// overwrites the last one.
							File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/", "temp_image.jpg");
							picFile = file;
							API.initFileAndDir(file);
							Uri tmpUri = Uri.fromFile(file);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
							startActivityForResult(takePictureIntent, which);
						}
					}

				});
				Dialog dlg = builder.create();
				dlg.setCanceledOnTouchOutside(true);
				dlg.setCancelable(true);
				dlg.show();
			}
		}
	};
	private OnClickListener deleteImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is unboxed to an int, so remove drops by position rather than by value. Both
			// lists lose the same position, while tagList is left unchanged.
			int index = Integer.valueOf(v.getTag().toString());
			imageUrlList.remove(index);
			imageThumbnailsList.remove(index);
			refresh();
		}
	};
	/**
	 * 发表成长记录
	 * @param photos 所有照片地址
	 * @param description 本周感悟
	 * @param height 身高
	 * @param weight 体重
	 * @param status 状态是否公开 1 为公开 2为私密
	 */
	public void doPublishGrowRecord(String[] photos, String description, String height, String weight,String status) {
		mpDialog.setMessage(getString(R.string.group_publishing));
		mpDialog.show();

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("photos", photos);
		params.put("description", description);
		params.put("height", height);
		params.put("weight", weight);
		// An empty shot falls back to the current date through DateDeal.dateToString.
		if(shot.length() == 0)
		{
			shot = DateDeal.dateToString(new Date());
		}
		params.put("shot",shot);
		params.put("status", status);
		String url = "";
		if(isModify)
		{
			try {
				// Only edits send nid, and they post to the modify endpoint instead of the publish
				// one.
				params.put("nid", detailObj.getInt("nid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			url = API.MODIFY_A_CHILD_GROWTH_RECORD;
		}
		else
		{
			url = API.PUBLISH_GROWTH_RECORD;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + url,params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				mpDialog.cancel();
				// A success callback with a status other than 200 only dismisses the dialog.
				if(stateCode == 200)
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try{
					if(API.dueWithResponse(CreateGrowActivity.this, obj)) {
						// On a "success" message, the code sets the reload flag on MyApplication
						// and closes the screen.
						if (obj.getString("message").equals("success"))
						{
							ToastCenterShow(getString(R.string.publish_success));
							imageUrlList.clear();
							MyApplication.reloadGrowData = true;
                            finish();
						} else {
							ToastShow(obj.getString("message"));
						}
					}else
					{
						ToastShow(obj.getString("message"));
					}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on every resume, so results from the chooser reach this
		// instance.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture is ignored, even when the camera left a file behind.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			// Compression starts only when external storage is mounted and the capture file
			// exists.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(sdCardExist && picFile != null && picFile.exists()) {
				mpDialog.setMessage(getString(R.string.compress));
				mpDialog.show();
				imagePathList = new ArrayList<String>();
				imagePathList.add(picFile.getPath());
				uploadThread = new Thread(compressionRunnable);
				uploadThread.start();
			}
		}
	}

	private Runnable compressionRunnable = new Runnable() {
		@Override
		public void run() {
			if(imagePathList != null && imagePathList.size() != 0) {
				imageOnceCount = imagePathList.size();
				images = new File[imageOnceCount];
				for (int i = 0; i < imageOnceCount; i++) {
					// Compressed files are named by batch index as 0.jpg, 1.jpg and so on, so
					// later batches reuse the same names.
					File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
					API.initFileAndDir(file);
					try {
						// When creating, shot is replaced by a photo's EXIF date, converted from
						// format_time_2 to format_time_1, whenever DateDeal.daysBetween from that
						// date to shot returns a positive value.
						if(!isModify)
						{
							String date = new ExifInterface(imagePathList.get(i)).getAttribute(ExifInterface.TAG_DATETIME);
							if(date != null && date.length()  != 0) {
								date = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, date);
								int days = DateDeal.daysBetween(DateDeal.format_time_1, date, shot);
								if(days > 0){
									shot = date;
								}
							}
						}
						// If anything above throws, this entry stays null and the loop moves on.
						images[i] = API.compressImageFromFile(imagePathList.get(i), file);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Progress messages go through mHandler because this runs off the main thread.
					// A what of 0 carries the finished index.
					Message startMsg = mHandler.obtainMessage();
					startMsg.what = 0;
					startMsg.arg1 = i;
			        mHandler.sendMessage(startMsg);
				}
				// A what of 1 marks the end of the batch, which starts the uploads.
				Message startMsg = mHandler.obtainMessage();
				startMsg.what = 1;
		        mHandler.sendMessage(startMsg);
			}
		}
	};

	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 0)
        	{
        		mpDialog.setMessage(getString(R.string.compress) + "(" + (msg.arg1 + 1)+ "/" + imageOnceCount + ")");
        	}
        	else if(msg.what == 1)
        	{
        		// The date label is refreshed because compression may have changed shot.
        		dateEdit.setText(DateDeal.format(DateDeal.format_date,shot));
        		uploadPosition = 0;
				// Uploading always starts at index 0 of the new batch.
				mpDialog.setMessage(getString(R.string.uploading) + "(1/" + imageOnceCount + ")");
				doUploadImage();
        	}
        }
    };

	public void doUploadImage() {
		RequestParams params = new RequestParams();
		// Tags are joined with commas; for the tags a, b and c the string is "a,b,c".
		String tags = "";
		if(tagList.size() != 0) {
			tags = tagList.get(0);
			for(int i = 1; i < tagList.size();i++)
			{
				tags += "," + tagList.get(i);
			}
		}
		params.put("token", MyApplication.token);
		params.put("tag", tags);
		params.put("action", "2");
		try {
			// Only one file is sent per request, under images[0]. If it is missing, the request is
			// still posted without it.
			params.put("images[0]", images[uploadPosition], "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		// Each response starts the next upload, so images go up one at a time in batch order.
		client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				mpDialog.setMessage(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1)+ "/" + imageOnceCount + ")");
				// A failed upload is skipped and the chain moves on. The dialog closes after the
				// last image.
				if (uploadPosition < images.length - 1) {
					uploadPosition += 1;
					doUploadImage();
				}else{
					mpDialog.cancel();
				}
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				try {
					if (stateCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(data));
						try {
						if(API.dueWithResponse(CreateGrowActivity.this, retObj))
						{
							if (retObj.getString("message").equals("success")) {
								JSONObject dataObj = retObj.getJSONObject("data");
								Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
								Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
								// Only the first entry of the data map is used. Its key becomes a
								// new tag, and its value holds the 480x480 thumbnail and the full
								// URL.
								Map.Entry entry = iterator.next();
								tagList.add(entry.getKey().toString());
								JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
								imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
								imageUrlList.add(imageObj.getString("url"));
								// The compressed temp file is deleted only after a successful
								// upload.
								images[uploadPosition].delete();
							}
						}else
						{
							ToastShow(retObj.getString("message"));
						}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mpDialog.setMessage(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1)+ "/" + imageOnceCount + ")");
					refresh();
					// After the last image, uploadPosition is reset and the dialog is dismissed.
					if (uploadPosition < images.length - 1) {
						uploadPosition += 1;
						doUploadImage();
					} else {
						uploadPosition = 0;
						mpDialog.cancel();
					}
				} catch (Exception e) {
					// Any exception here dismisses the dialog and ends the chain without uploading
					// the remaining images.
					mpDialog.cancel();
					ToastShow(getString(R.string.upload_faild));
				}
			}
		});
	}

}
