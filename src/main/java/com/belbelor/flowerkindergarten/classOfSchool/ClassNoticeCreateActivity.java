/*
 * Lets the user write a notice (title up to 20 characters, body up to 256) with up to nine images,
 * then posts it to the publish endpoint or, when started with isModify, to the modify endpoint
 * with the notice's bid. Images picked in the album screen reach chooseImageListener and are
 * compressed on a background thread into temp files. mHandler then starts doUploadImage, which
 * uploads them one at a time; each successful response appends to imageUrlList and
 * imageThumbnailsList and redraws the grid through refresh. Both lists are indexed by slot, so
 * every add and delete must touch them together. For a new notice, onDestroy writes the draft to
 * preferences and initData reads it back.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity.OnChooseImageListener;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for writing a new notice or changing an existing one, with up to nine images. For a new
 * notice the text and image lists are written to preferences when the screen is destroyed, and
 * initData reloads them.
 */
public class ClassNoticeCreateActivity extends BaseActivity{
	
	/**
	 * One spinner dialog is reused for compressing, uploading and posting; it is not cancelable,
	 * so it stays up until a response handler or the upload chain cancels it.
	 */
	public ProgressDialog mpDialog = null;
	
	private EditText titleContent = null;
	private EditText content = null;
	/**
	 * Nine slots each: photoOnes holds the slot container, photos its image view and deleteButtons
	 * its remove button; each view's tag holds the slot index.
	 */
	private SmartImageView[] photos = null;
	private View[] photoOnes = null;
	private ImageButton[] deleteButtons = null;
	
	/**
	 * Parallel lists: entry i of imageThumbnailsList is drawn in slot i, and entry i of
	 * imageUrlList is the full image URL sent to the server for that slot.
	 */
	private List<String> imageThumbnailsList = new ArrayList<String>();
	private List<String> imageUrlList 	= new ArrayList<String>();
	/**
	 * imagePathList holds the local paths chosen in the album; tagList collects the keys returned
	 * by the upload server, and every later upload sends them back comma-joined as the tag
	 * parameter.
	 */
	private List<String> imagePathList 	= new ArrayList<String>();
	private List<String> tagList 		= new ArrayList<String>();
	
	/**
	 * Compressed temp files for the current batch; uploadPosition indexes the file being sent and
	 * imageOnceCount is the batch size shown in the progress text.
	 */
	private File[] images = null;
	private int uploadPosition = 0;
	private Thread uploadThread = null;
	private int imageOnceCount = 0;
	/**
	 * Cap on images; the album is told how many of these are still free.
	 */
	private int maxCount = 9;
	
	private boolean isModify = false;
	/**
	 * Set only in edit mode; supplies the bid sent with the modify request.
	 */
	private JSONObject detailObj = null;
	private boolean isSchool = false;
	
	/**
	 * 初始化
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on open and resizes the window when it appears, so the fields
		// and grid stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_class_notice_create);
		
		mpDialog	= new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
		mpDialog.setMessage("Loading"); 
		mpDialog.setIndeterminate(false);   
		mpDialog.setCancelable(false);
	
		titleContent = (EditText) findViewById(R.id.content1);
		content = (EditText) findViewById(R.id.content2);
		
		isModify = getIntent().getBooleanExtra("isModify", false);
		isSchool = getIntent().getBooleanExtra("isSchool", false);
		
		View photoNine = findViewById(R.id.photo_show);
		// The nine slots are copies of one included layout whose children share the ids photo and
		// delete, so each child is looked up inside its own container.
		photoOnes = new View[9];
		photos = new SmartImageView[9];
		deleteButtons = new ImageButton[9];
		
		photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
		photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
		photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
		photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
		photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
		photoOnes[5] = photoNine.findViewById( R.id.photo_include_06);
		photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
		photoOnes[7] = photoNine.findViewById( R.id.photo_include_08);
		photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);
		
		for (int i = 0; i < 9; i ++) {
			photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
			deleteButtons[i] = (ImageButton) photoOnes[i].findViewById(R.id.delete);
			// The click listeners read this tag back as the list index of the tapped slot.
			photos[i].setTag(i);
			deleteButtons[i].setTag(i); 
		}
		// Edit mode fills the fields and both lists from the JSON passed as a string extra; a
		// missing key stops the filling at that point, keeping whatever was already added.
		if (isModify) {
			try {
				detailObj = API.stringToJSONObject(getIntent().getStringExtra("detailObj"));
				titleContent.setText(detailObj.getString("title"));
				content.setText(detailObj.getString("content"));
				
				for (int i = 0; i < detailObj.getJSONArray("images").length(); i++) {
					imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((TextView)findViewById(R.id.title)).setText(getString(R.string.modify_notice));
		} else {
			((TextView)findViewById(R.id.title)).setText(getString(R.string.create_notice));
			// New notice: restore the draft saved by the last onDestroy.
			initData();
		}
		
		// Hides the keyboard for both fields before posting, then picks the modify or publish
		// request by mode.
		findViewById(R.id.complete_text).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(titleContent.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(content.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				if (isModify) {
					doModifyNotice();
				} else {
					doAnnouncementNotice();
				}
			}
		});
		
		// Removes the same index from both lists so they stay aligned; for example, deleting slot
		// 1 of three images moves the third image into slot 1 on refresh.
		deleteImageClickListener		= new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = Integer.valueOf(v.getTag().toString());
				imageUrlList.remove(index);
				imageThumbnailsList.remove(index);
				refresh();
			}
		};
		// Builds a JSON array of {filePath: url} for every image and also passes the tapped
		// image's URL, so the pager can show all images and open at that one.
		photoClickListener		= new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassNoticeCreateActivity.this, ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
					}
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Works only while fewer than nine images are shown; the album gets the remaining room,
		// e.g. 3 images leaves 9 - 3 = 6.
		addImageClickListener	= new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageThumbnailsList.size() < 9) {
					Intent intent = new Intent(ClassNoticeCreateActivity.this, ChooseAlbumActivity.class);
					intent.putExtra("maxCount", maxCount - imageUrlList.size());
					startActivity(intent);
				}
			}
		};
		
		titleContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Cutting the text back to 20 characters fires afterTextChanged again, but the
				// length is then exactly 20, so the check fails and the loop ends; the cursor goes
				// to the end.
				if (s.length() > 20) {
					Toast.makeText(ClassNoticeCreateActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					titleContent.setText(s.subSequence(0, 20));
					titleContent.setSelection(20);
				}
			}
		});
		
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same trimming as the title, with a limit of 256 characters.
				if (s.length() > 256) {
					Toast.makeText(ClassNoticeCreateActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					content.setText(s.subSequence(0, 256));
					content.setSelection(256);
				}
			}
		});
		
		chooseImageListener = new OnChooseImageListener() {
			@Override
			public void onChoose(List<String> list) {
				// An empty pick does nothing; otherwise compression runs on a new thread so the
				// main thread stays free to update the dialog.
				if (list.size() != 0) {
					mpDialog.setMessage(getString(R.string.compress));	
					mpDialog.show();
					imagePathList = list;
					uploadThread = new Thread(compressionRunnable);
					uploadThread.start();
				}	
			}
		};
		
		// Must run after the three click listeners above are assigned, since it attaches them to
		// the slots.
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a new notice keeps a draft; changes made in edit mode are dropped on exit.
		if (!isModify) saveData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The album screen reports picks through a listener set on ChooseImageActivity's class;
		// setting it on each resume points it back at this screen whenever it returns to the
		// front.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
	}
	
	/**
	 * 保存数据
	 */
	private void saveData () {
		setPreferencesValue("ClassNoticeTitle", titleContent.getText().toString());
		setPreferencesValue("ClassNoticeContent", content.getText().toString());
		
		// The lists are stored as comma-joined strings and split on commas again in initData.
		setPreferencesValue("ClassNoticeUrls", API.join(imageUrlList, ","));
		setPreferencesValue("ClassNoticeThumbnails", API.join(imageThumbnailsList, ","));
	}
	
	/**
	 * 初始化数据
	 */
	private void initData () {
		titleContent.setText(getPreferencesValue("ClassNoticeTitle"));
		content.setText(getPreferencesValue("ClassNoticeContent"));
		
		String classPhotoUrlsString = getPreferencesValue("ClassNoticeUrls");
		// An empty string is skipped because "".split(",") gives one empty element, which would
		// show a blank image slot.
		if(classPhotoUrlsString.length() > 0){
			imageUrlList = new ArrayList<String>(Arrays.asList(classPhotoUrlsString.split(",")));
	    }
		String classPhotoThumbnailsString = getPreferencesValue("ClassNoticeThumbnails");
		if(classPhotoThumbnailsString.length() > 0){
			imageThumbnailsList =  new ArrayList<String>(Arrays.asList(classPhotoThumbnailsString.split(",")));
	    }
		
	}
	
	/**
	 * 刷新图片列表
	 */
	public void refresh () {
		// Slots below the image count show a thumbnail and a delete button, the slot equal to the
		// count shows the add button, and later slots are hidden. With 3 images, slots 0 to 2 hold
		// images, slot 3 is add and slots 4 to 8 are gone; with 9 images no add slot appears.
		// Listeners are set again each time because a slot's role changes as images come and go.
		for (int i = 0; i < 9; i++) {
			if (i < imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photoOnes[i].setVisibility(View.VISIBLE);
				deleteButtons[i].setVisibility(View.VISIBLE);
				photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
				photos[i].setOnClickListener(photoClickListener);
				deleteButtons[i].setOnClickListener(deleteImageClickListener);
			} else if (i == imageThumbnailsList.size()){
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
	}
	
	/**
	 * 编辑通告
	 */
	public void doModifyNotice () {
		// Title and body must both be non-empty before anything is sent.
		if (titleContent.getText().length() <= 0) {
			Toast.makeText(this, getString(R.string.notice_title_error),Toast.LENGTH_SHORT).show();
		} else if (content.getText().length() <= 0) {
			Toast.makeText(this, getString(R.string.notice_content_error),Toast.LENGTH_SHORT).show();
		} else {
			
			// The server receives the full image URLs, not the thumbnails.
			String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.token);
			params.put("deviceId", MyApplication.DEVICEID);
			try {
				// bid names the notice being edited; if it cannot be read, the error is logged and
				// the request is still sent.
				params.put("bid", detailObj.getString("bid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.put("title", titleContent.getText());
			params.put("content", content.getText());
			params.put("images", urlList);
			mpDialog.show();
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API.ROOT_URL + API.MODIFY_NOTICE, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					// A network failure only closes the dialog and leaves the form as it was.
					mpDialog.cancel();
				}
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					mpDialog.cancel();
					if (stateCode ==  200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							// dueWithResponse decides whether the reply can be used; on "success"
							// the reload flags tell the notice list and detail screens to reload,
							// and the screen closes.
							if (API.dueWithResponse(ClassNoticeCreateActivity.this, obj)) {
								if (obj.getString("message").equals("success")) {
									MyApplication.reloadNoticeList = true;
									MyApplication.reloadNoticeInfo = true;
									finish();
								} else {
									Toast.makeText(ClassNoticeCreateActivity.this, obj.getString("message"),Toast.LENGTH_SHORT).show();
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
	
	/**
	 * 发表通告
	 */
	public void doAnnouncementNotice () {
		if (titleContent.length() <= 0) {
			Toast.makeText(this, getString(R.string.notice_title_error), Toast.LENGTH_SHORT).show();
		} else if (content.length() <= 0) {
			Toast.makeText(this, getString(R.string.notice_content_error), Toast.LENGTH_SHORT).show();
		} else {
			String[] urlList = imageUrlList.toArray(new String[imageUrlList.size()]);
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.token);
			params.put("deviceId", MyApplication.DEVICEID);
			// forSchool is "1" when the screen was opened for the school and "0" otherwise.
			if(isSchool){
        		params.put("forSchool", "1");
        	} else {
        		params.put("forSchool", "0");
        	}
			
			params.put("title", titleContent.getText().toString());
			params.put("content", content.getText().toString());
			params.put("images", urlList);
			mpDialog.setMessage(getString(R.string.notice_create_hint));
			mpDialog.show();
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API.ROOT_URL + API.PUBLISH_NOTICE, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					mpDialog.cancel();
				}
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					mpDialog.cancel();
					if (stateCode ==  200) {
						JSONObject obj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(ClassNoticeCreateActivity.this, obj)) {
								if (obj.getString("message").equals("success")) {
									MyApplication.reloadNoticeList = true;
									// Clearing the form before finish makes onDestroy save an
									// empty draft, so the next new notice starts blank.
									titleContent.setText("");
									content.setText("");
									imageUrlList.clear();
									imageThumbnailsList.clear();
									finish();
									//友盟统计事件：SCHOOL_EVENT_COUNT
									if (MyApplication.currentSchool != null) {
										HashMap<String, String> notifyMap = new HashMap<String, String>();
										notifyMap.put("scid", MyApplication.currentSchool.getString("scid"));
										notifyMap.put("type", "CLASS_NOTIFY");
										MobclickAgent.onEvent(ClassNoticeCreateActivity.this, "SCHOOL_EVENT_COUNT", notifyMap);
									}
								} else {
									// A reply other than "success" shows a generic error instead
									// of the server's message.
									Toast.makeText(ClassNoticeCreateActivity.this, getString(R.string.announcement_notice_error),Toast.LENGTH_SHORT).show();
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
	
	/**
	 * 上传通告图片
	 */
	public void doUploadImage () {
			// Joins all earlier tags with commas, e.g. ["a","b"] becomes "a,b"; with no tags an
			// empty string is sent.
			String tags = "";
			if (tagList.size() != 0) {
				tags = tagList.get(0);
				for (int i = 1; i < tagList.size(); i++) {
					tags += "," + tagList.get(i);
				}
			}
			RequestParams params = new RequestParams();
			params.put("token", MyApplication.token);
			params.put("tag", tags);
			params.put("action", "4");
			
			try {
				// Each request carries one file, the one at uploadPosition, always under the field
				// images[0].
				params.put("images[0]", images[uploadPosition],"image/jpeg");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("Connection", "Keep-Alive");
			client.setTimeout(10000000);
			client.post(API.UPLOAD_IMAGE,params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					mpDialog.setMessage(getString(R.string.picture_uploading) + (uploadPosition+1) + "/" + imageOnceCount + ")");
					// A failed upload moves on to the next file; after the last one the dialog
					// closes.
					if (uploadPosition < images.length - 1 ) {
						uploadPosition ++;
						doUploadImage();
					} else {
						mpDialog.cancel();
					}
				}
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					try {
						if (stateCode == 200) {
							JSONObject retObj = API.stringToJSONObject(new String(data));
							try {
								if (API.dueWithResponse(ClassNoticeCreateActivity.this, retObj)) {
									if (retObj.getString("message").equals("success")) {
										JSONObject dataObj = retObj.getJSONObject("data");
										
										Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());							
										Iterator<Entry<String, Object>> iterator = mapobj.entrySet().iterator();
										// Only the first entry of the returned data map is read:
										// its key becomes a tag and its value holds the url and a
										// 480x480 thumbnail.
										Entry<String, Object> entry = iterator.next();
										tagList.add(entry.getKey().toString());
										
										JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
										imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
										imageUrlList.add(imageObj.getString("url"));
										// The temp file is deleted only after its upload succeeds.
										images[uploadPosition].delete();
									}
								} else {
									ToastShow(retObj.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mpDialog.setMessage(getString(R.string.picture_uploading) + (uploadPosition+1) + "/" + imageOnceCount + ")");
						refresh();
						// Each response starts the next upload, so files go one after another.
						// With 3 files, positions 0, 1 and 2 are sent, and after position 2 the
						// position resets to 0 and the dialog closes.
						if (uploadPosition < images.length - 1 ) {
							uploadPosition ++;
							doUploadImage();
						} else {
							uploadPosition = 0;
							mpDialog.cancel();
						}
					} catch(Exception e) {
						// Any other error ends the chain here, so the remaining files in the batch
						// are not sent.
						mpDialog.cancel();
						ToastShow(getString(R.string.upload_faild));
					}	
				}	
			});
	}
	
	/**
	 * 压缩图片
	 */
	private Runnable compressionRunnable = new Runnable() {
		@Override
		public void run() {
			if (imagePathList != null && imagePathList.size() != 0) {
				// At most nine files per batch, e.g. 12 picked paths give 9 and 4 give 4.
				imageOnceCount = 9;
				if (imagePathList.size() < 9) 
					imageOnceCount = imagePathList.size();
				
				images = new File[imageOnceCount];
				for (int i = 0; i < imageOnceCount; i++) {
					// Temp files are named by index 0 to n-1 under TEMP_PATH, so each batch reuses
					// the same names.
					File file = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
					API.initFileAndDir(file);
					try {
						images[i] = API.compressImageFromFile(imagePathList.get(i), file);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sends a what=0 message with the index after each file, then one what=1
					// message once all files are done.
					Message startMsg = mHandler.obtainMessage();
					startMsg.what = 0;
					startMsg.arg1 = i;
					mHandler.sendMessage(startMsg);
				}
				Message startMsg = mHandler.obtainMessage();
				startMsg.what = 1;
				mHandler.sendMessage(startMsg);
			}
		}
	};
	
	/**
	 * 更新压缩进度，压缩完成后开始上传
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mpDialog.setMessage(getString(R.string.compress) + "(" + (msg.arg1 + 1) 
						+ "/" + imageOnceCount + ")");
			} else if (msg.what == 1){
				// Starts the upload chain from the first file after compression ends.
				uploadPosition = 0;
				mpDialog.setMessage(getString(R.string.uploading) + "(1" + "/" + imageOnceCount + ")");
				doUploadImage();
			}
		}
	};
	
	/**
	 * 相册照片选择监听器
	 */
	private OnChooseImageListener chooseImageListener = null;
	/**
	 * 点击按钮的监听器
	 */
	private OnClickListener photoClickListener = null;
	private OnClickListener addImageClickListener = null;
	private OnClickListener deleteImageClickListener = null;

	@Override
	public void onBackPressed() {
		// Back goes through the same confirm dialog as the back button in the layout.
		back(null);
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void back (View view) {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(titleContent.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(content.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		// The negative button only closes the dialog and keeps the user editing.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.warning)
				.setTitle(getString(R.string.are_you_sure_exit_edit))
				.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// finish leads to onDestroy, which saves the current text and images of a
						// new notice as a draft.
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create(); 
		alertDialog.show();
	} 
	
}
