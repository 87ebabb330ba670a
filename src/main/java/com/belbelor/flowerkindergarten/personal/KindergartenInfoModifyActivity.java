/*
 * Edits one kindergarten info entry made of a text of up to 256 characters and up to nine photos,
 * then saves it to the server. On creation it reads a title and a JSON detail from the intent,
 * fills the text box, and loads the parallel thumbnail and URL lists. Images picked in the album
 * chooser are compressed on a background thread, which posts progress to a main-thread Handler;
 * that Handler starts a chain of uploads, one file per request. Each successful upload appends a
 * thumbnail and a URL and redraws the nine-slot grid. Saving posts the text, the title and the URL
 * list, then closes the screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main-thread code and the upload callbacks all read and write the lists, the images array and
 * uploadPosition.
 */
public class KindergartenInfoModifyActivity extends BaseActivity{
	/**
	 * One spinner is reused for compression, upload and save; it is not cancelable, so the user
	 * waits until a chain ends.
	 */
	public ProgressDialog mpDialog = null;
	
	private EditText contentEdit = null;
	private TextView countView = null,titleView=null;
	/**
	 * These arrays have maxCount slots, and slot i shows entry i of the lists.
	 */
	private SmartImageView photos[]=null;
	private ImageButton deleteButtons[]=null;
	private View photoOnes[]=null;
	private String content = "",title="";

	/**
	 * The thumbnail and URL lists are parallel: index i in both is the same photo. imagePathList
	 * holds the local paths of the latest chooser result.
	 */
	private List<String> imageThumbnailsList = new ArrayList<String>(),imageUrlList=new ArrayList<String>(),imagePathList=new ArrayList<String>(); 
	/**
	 * Each successful upload adds the key the server returns, and every later upload sends all
	 * keys so far, comma-joined, as "tag".
	 */
	private List<String> tagList = new ArrayList<String>();
	/**
	 * Compressed files of the current batch; uploadPosition indexes the file being sent.
	 */
	private File images[] = null;
	private int uploadPosition = 0;
	private Thread uploadThread = null;
	/**
	 * Size of the current batch, capped at maxCount.
	 */
	private int imageOnceCount = 0;
	/**
	 * Nine matches the nine cells wired by hand in initView, so changing it needs layout changes
	 * too.
	 */
	private int maxCount=9;
	private JSONObject detailObj=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_info_modify);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		titleView=(TextView) findViewById(R.id.title);
		// initView must run before the detail is parsed, because that code writes into
		// contentEdit.
		initView();
		title=(getIntent().getStringExtra("title")!=null)?getIntent().getStringExtra("title"):"";
		// If no object is parsed here, the text and both lists start empty.
		detailObj=API.stringToJSONObject(getIntent().getStringExtra("obj"));
		if (detailObj!=null) {
			try {
				contentEdit.setText(detailObj.optString("text"));
				// Thumbnails and URLs come from the same entries, keeping the lists parallel. A
				// JSON error stops loading at that point.
				for (int i = 0; i < detailObj.getJSONArray("images").length(); i++) {
					imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		titleView.setText(title);
		// Hides the keyboard and then saves.
		findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				doSaveInformation();
			}
		});
		// The listeners are set after initView but before the refresh at the end of onCreate, and
		// refresh attaches whichever listener is current when it runs.
		photoClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(KindergartenInfoModifyActivity.this, ImagePagerActivity.class);
				try {
					JSONArray photoArray=new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						photoArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
					}
					// The tag is the slot index set in initView. For example, tapping slot 2 opens
					// the pager at imageUrlList.get(2), with every URL passed as the page list.
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", photoArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		addImageClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chooser is told how many more images fit. For example, with 3 photos it may
				// return up to 6.
				if (imageThumbnailsList.size()<maxCount) {
					Intent intent=new Intent(KindergartenInfoModifyActivity.this,ChooseAlbumActivity.class);
					intent.putExtra("maxCount", (maxCount-imageUrlList.size()));
					startActivity(intent);
				}
			}
		};
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Cuts the text to 256 characters. setText runs this watcher again, but the text
				// is then exactly 256 long, so it stops. The cursor is moved to the end.
				if(s.length()>256){
					Toast.makeText(KindergartenInfoModifyActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					contentEdit.setText(s.subSequence(0, 256));
					 contentEdit.setSelection(256);
				}
			}
		});
		// A non-empty choice replaces imagePathList and starts compression off the main thread; an
		// empty choice does nothing.
		chooseImageListener=new ChooseImageActivity.OnChooseImageListener() {
			
			@Override
			public void onChoose(List<String> list) {
				if (list.size()!=0) {
					mpDialog.setMessage(getString(R.string.compress));
					mpDialog.show();
					imagePathList=list;
					uploadThread = new Thread(compressionRunnable);
					uploadThread.start();
				}
			}
		};
		deleteImageClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same index is removed from both lists to keep them parallel. refresh then
				// moves the later photos one slot left.
				int index=Integer.valueOf(v.getTag().toString());
				imageUrlList.remove(index);
				imageThumbnailsList.remove(index);
				refresh();
			}
		};
		refresh();
	}
	/**
	 * Asks for confirmation before leaving. The view argument is not used, which lets
	 * onBackPressed pass null.
	 */
	public void back(View view){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		Dialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning).setTitle(getString(R.string.are_you_sure_exit_edit))
	        .setPositiveButton(getString(R.string.ok),
	            new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.dismiss();
	                    finish();
	                }
	            }).setNegativeButton(getString(R.string.cancel),
	        new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        }).create();
	dialog.show();
	}
	public void initView() {
		contentEdit = (EditText) findViewById(R.id.content);
		countView = (TextView) findViewById(R.id.photo_count);
		
		View photoNine = findViewById(R.id.photo_show);
		photoOnes =new View[maxCount];
		photos =new SmartImageView[maxCount];
		deleteButtons=new ImageButton[maxCount];
		// The photo_show container holds nine included cells, each with its own photo and delete
		// button.
		photoOnes[0] = photoNine.findViewById(R.id.photo_include_01);
		photoOnes[1] = photoNine.findViewById(R.id.photo_include_02);
		photoOnes[2] = photoNine.findViewById(R.id.photo_include_03);
		photoOnes[3] = photoNine.findViewById(R.id.photo_include_04);
		photoOnes[4] = photoNine.findViewById(R.id.photo_include_05);
		photoOnes[5] = photoNine.findViewById(R.id.photo_include_06);
		photoOnes[6] = photoNine.findViewById(R.id.photo_include_07);
		photoOnes[7] = photoNine.findViewById(R.id.photo_include_08);
		photoOnes[8] = photoNine.findViewById(R.id.photo_include_09);
		for (int i = 0; i < maxCount; i++) {
			photos[i] = (SmartImageView) photoOnes[i].findViewById(R.id.photo);
			deleteButtons[i]=(ImageButton) photoOnes[i].findViewById(R.id.delete);
			// Photo and delete views carry their slot index, which the click listeners read back.
			photos[i].setTag(i);
			deleteButtons[i].setTag(i);
		}

	}

	private View.OnClickListener photoClickListener,addImageClickListener,deleteImageClickListener;

	/**
	 * Slots below the list size show thumbnails, the slot equal to the size shows the add button,
	 * and the rest are hidden. For example, with 3 photos, slots 0 to 2 show images, slot 3 adds,
	 * and slots 4 to 8 are gone. With 9 photos no slot shows the add button.
	 */
	public void refresh() {
		for (int i = 0; i < maxCount; i++) {
				if (i< imageThumbnailsList.size()) {
					photos[i].setVisibility(View.VISIBLE);
					photoOnes[i].setVisibility(View.VISIBLE);
					deleteButtons[i].setVisibility(View.VISIBLE);
					photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
					photos[i].setOnClickListener(photoClickListener);
				}else if(i==imageThumbnailsList.size()){
					photos[i].setVisibility(View.VISIBLE);
					photoOnes[i].setVisibility(View.VISIBLE);
					deleteButtons[i].setVisibility(View.GONE);
					photos[i].setImageResource(R.drawable.image_add_unfocused);
					photos[i].setOnClickListener(addImageClickListener);
				}
				else {
					photos[i].setVisibility(View.GONE);
					photoOnes[i].setVisibility(View.GONE);
				}
			// Every delete button gets the listener, but only those in filled slots are visible.
			deleteButtons[i].setOnClickListener(deleteImageClickListener);
		}
		countView.setText(getString(R.string.total) + imageThumbnailsList.size() + getString(R.string.zhang));
	}
	@Override
	public void onBackPressed() {
		back(null);
	}
	private ChooseImageActivity.OnChooseImageListener chooseImageListener=null;
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume, so returning from the chooser delivers the choice to this
		// screen's listener.
		ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
	}
	// 压缩图片（异步）
	private Runnable compressionRunnable = new Runnable() {
		@Override
		public void run() {
			if(imagePathList==null||imagePathList.size()==0 ){
				return ;
			}
			// For example, 12 paths give a batch of 9, and the last 3 are ignored.
			imageOnceCount = maxCount;
			if (imagePathList.size() < maxCount) {
				imageOnceCount = imagePathList.size();
			}
			images = new File[imageOnceCount];
			for (int i = 0; i < imageOnceCount; i++) {
				// Temp files are named by batch index, so a new batch overwrites the files of the
				// last one.
				File dstFile = new File(String.format("%s/%s.jpg",
						API.TEMP_PATH, i));
				API.initFileAndDir(dstFile);
				images[i] = API.compressImageFromFile(imagePathList.get(i),
						dstFile);
				// A what-0 message carries the index of the file just compressed, for the progress
				// text.
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = i;
				mHandler.sendMessage(msg);
			}
			// 上传图片列表
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Built as a field while the activity is created on the main thread, so handleMessage runs on
	 * the UI thread and may touch views. For example, arg1 = 1 with a batch of 3 shows "(2/3)".
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mpDialog.setMessage(getString(R.string.compress) + "("
						+ (msg.arg1 + 1) + "/" + imageOnceCount + ")");
			} else if (msg.what == 1) {
				uploadPosition = 0;
				mpDialog.setMessage(getString(R.string.uploading) + "(1/"
						+ imageOnceCount + ")");
				doUploadImage();
			}
		}
	};

	// 发起上传照片请求
	public void doUploadImage() {
		// Sends only images[uploadPosition]. The response callbacks call this method again for the
		// next index, so uploads run one at a time in order.
		RequestParams params = new RequestParams();
		String tags = "";
		// Joins the tags, for example ["a","b","c"] becomes "a,b,c".
		if (tagList.size() != 0) {
			tags = tagList.get(0);
			for (int i = 1; i < tagList.size(); i++) {
				tags += "," + tagList.get(i);
			}
		}
		params.put("token", MyApplication.token);
		params.put("tag", tags);
		params.put("action", "6");
		try {
			// If the file cannot be opened, a toast is shown but the request is still posted
			// without the image.
			params.put("images[0]", images[uploadPosition], "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastShow(getString(R.string.load_picture_error));
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int stateCode, Header[] headers,
					byte[] responseBody) {
				if (stateCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(
							responseBody));
					try {
						if (API.dueWithResponse(KindergartenInfoModifyActivity.this,
								obj)) {
							if (obj.getString("message").equals("success")) {
								String image = "";
								JSONObject dataObj = obj.getJSONObject("data");
								
								Map<String, Object> mapobj = API.getMapForJson(dataObj
										.toString());
								// only the first returned image is used
								Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
								Map.Entry<String, Object> entry = iterator.next();
								tagList.add(entry.getKey().toString());
								JSONObject imageObj = API
										.stringToJSONObject(entry.getValue()
												.toString());
								
								 image=imageObj.getJSONObject("thumbnails").getString(
										"480x480");
								 imageThumbnailsList.add(image);
								 image=imageObj.getString(
											"url");
								 imageUrlList.add(image);
								
							}
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after every 200 and non-200 reply alike, then moves on. For example, with 3
				// files, positions 0, 1 and 2 are sent; at 2 the check 2 < 2 fails and the spinner
				// closes.
				mpDialog.setMessage(getString(R.string.picture_uploading) + "("
						+ (uploadPosition + 1) + "/" + imageOnceCount + ")");
				refresh();
				if (uploadPosition < images.length - 1) {
					uploadPosition++;
					doUploadImage();
				} else {
					uploadPosition = 0;
					mpDialog.cancel();
				}
			}

			public void onFailure(int stateCode, Header[] headers,
					byte[] responseBody, Throwable arg3) {
				mpDialog.setMessage(getString(R.string.picture_uploading) + "("
						+ (uploadPosition + 1) + "/" + imageOnceCount + ")");

				// A failed upload adds nothing to the lists, and the chain goes on with the next
				// file.
				if (uploadPosition < images.length - 1) {
					uploadPosition++;
					doUploadImage();
				} else {
					mpDialog.cancel();
				}
			}
		});
	}
    /**
     * Only URLs are sent, not thumbnails. The category is taken from the title view's text.
     */
    public void doSaveInformation(){
    	mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		JSONObject photoObj = new JSONObject();
		JSONArray photoArray=new JSONArray();
		try {
			for (int i = 0; i <imageUrlList.size(); i++) 
				photoArray.put(imageUrlList.get(i));
			photoObj.put("text", contentEdit.getText().toString());
			photoObj.put("category", titleView.getText().toString());
			photoObj.put("images", photoArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("photos", photoObj);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.MODIFY_KINDERGARTEN, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int stateCode, Header[] headers,
							byte[] responseBody) {
						mpDialog.cancel();
						if (stateCode == 200) {

							JSONObject obj = API.stringToJSONObject(new String(
									responseBody));
							try {
								if (API.dueWithResponse(
										KindergartenInfoModifyActivity.this, obj)) {
									if (obj.getString("message").equals(
											"success")) {
										// Sets the shared static flag and closes the screen only
										// when the message is "success".
										MyApplication.reloadModifyKindergartenInfo=true;
										finish();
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

					public void onFailure(int stateCode, Header[] headers,
							byte[] responseBody, Throwable arg3) {
						// On failure only the spinner is hidden; the screen stays open with the
						// edits kept.
						mpDialog.cancel();
					}
				});
    }
	
}
