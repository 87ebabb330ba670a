/*
 * Shows one child's profile from the JSON passed in the "obj" extra and lets a guardian (role 1)
 * edit it. Name, gender and birthday edits go through doManagerChild; when it succeeds,
 * doGetChildInformation refetches the child and initView redraws the screen from the new childObj.
 * An avatar change chains several steps: gallery or camera, a crop activity, a JPEG saved to
 * external storage, an upload in postImage, and finally doChangeStudentAvator with the returned
 * URL. Requests that change the child, its class binding or its family relation set MyApplication
 * reload flags on success so other screens refresh. Most requests share the single progress dialog
 * mpDialog.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows line_1 to line_5 are routed to this activity's onClick. Request codes 10, 11 and 12 link
 * the album, camera and crop steps in onActivityResult.
 */
public class ChildInfoActivity extends BaseActivity implements OnClickListener {

	private TextView childNameTextView = null;
	private TextView birthdayTextView = null;
	private TextView sexTextView = null;
	private SmartImageView avatarImageView = null;
	/**
	 * True only when the child JSON has "role" equal to 1. It gates every row click in onClick and
	 * the visibility of the delete and class controls.
	 */
	private boolean isGuardian;

	private String name;
	private String birthday;
	private String avatar;
	/**
	 * Child id sent with every child request. It stays 0 until initView reads it.
	 */
	private int stid = 0;
	private int gender = 0;
	/**
	 * Camera output target. Its name is fixed, so each capture overwrites the last one, and it is
	 * deleted once the crop result arrives.
	 */
	private File picFile;
	private Bitmap avatarImageBitmap;
	private AlertDialog changeIconDialog;
	private AlertDialog genderDialog;
	private AlertDialog renameDialog;
	private ProgressDialog mpDialog;
	/**
	 * Current child record. doGetChildInformation replaces it after an edit, but doExitClass
	 * leaves it unchanged.
	 */
	private JSONObject childObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_info);

		// Not cancelable, so the user waits until a request's callback calls cancel. Most requests
		// show and hide this one shared instance.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		childNameTextView = (TextView) findViewById(R.id.text_child);
		birthdayTextView = (TextView) findViewById(R.id.text_birthday);
		sexTextView = (TextView) findViewById(R.id.text_sex);
		avatarImageView = (SmartImageView) findViewById(R.id.image_child);

		// Non-guardians can tap these rows, but onClick ignores their taps.
		findViewById(R.id.line_1).setOnClickListener(this);
		findViewById(R.id.line_2).setOnClickListener(this);
		findViewById(R.id.line_3).setOnClickListener(this);
		findViewById(R.id.line_4).setOnClickListener(this);
		findViewById(R.id.line_5).setOnClickListener(this);

		// The dialogs read stid, name, birthday and gender at click time, not when built, so they
		// pick up values that initView refreshes later.
		DialogCreate();

		try {
			childObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
			// A missing role, or any role other than 1, makes the viewer a non-guardian.
			isGuardian = childObj != null && childObj.has("role") && childObj.getInt("role") == 1;

			// Must run before the visibility logic below so that stid and the views hold the
			// child's data.
			initView();

			findViewById(R.id.delete_child).setVisibility(isGuardian ? View.VISIBLE : View.GONE);
			findViewById(R.id.delete_child).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Dialog alertDialog = new AlertDialog.Builder(ChildInfoActivity.this).setIcon(R.drawable.warning)
							.setTitle(R.string.are_you_sure_delete_child).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// The dialog is dismissed first, then the unbind request
									// starts; deleteChild closes the activity on success.
									deleteChild();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
				}
			});

			// The kindergarten search row is hidden only for a guardian of a child with a positive
			// cid. For example, cid 5 with role 1 hides it, while cid 0 shows it. line_7 and the
			// exit button below use the opposite condition, so a user sees either search or
			// preview plus exit, never both.
			findViewById(R.id.line_6).setVisibility(childObj.has("cid") && childObj.getInt("cid") > 0 && isGuardian ? View.GONE : View.VISIBLE);
			findViewById(R.id.line_6).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChildInfoActivity.this, SearchKindergartenActivity.class);
					startActivity(intent);
				}
			});

			findViewById(R.id.line_7).setVisibility(childObj.has("cid") && childObj.getInt("cid") > 0 && isGuardian ? View.VISIBLE : View.GONE);
			findViewById(R.id.line_7).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Fetches the kindergarten share URL and opens it in a web view.
					doGetChildSchoolClassInformation();
				}
			});

			findViewById(R.id.exit_class_button).setVisibility(childObj.has("cid") && childObj.getInt("cid") > 0 && isGuardian ? View.VISIBLE : View.GONE);
			((Button) findViewById(R.id.exit_class_button)).setText(getString(R.string.exit_class));
			findViewById(R.id.exit_class_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Dialog alertDialog = new AlertDialog.Builder(ChildInfoActivity.this).setIcon(R.drawable.warning).setTitle(R.string.exit_class_confirm)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									doExitClass();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
				}
			});
		} catch (JSONException e) {
		}
	}

	/**
	 * All five keys are read before any view is set. If any key is missing, the JSONException
	 * skips every view update, and the fields read before the missing key keep their new values.
	 */
	public void initView() {
		try {
			name = childObj.getString("name");
			birthday = childObj.getString("birthday");
			gender = childObj.getInt("gender");
			stid = childObj.getInt("stid");
			avatar = childObj.getString("avatar");

			childNameTextView.setText(name);
			birthdayTextView.setText(birthday);
			// Gender 1 and 2 map to the male and female strings; any other value, including 0,
			// shows the literal fallback text.
			if (gender == 1)
				sexTextView.setText(getString(R.string.male));
			else if (gender == 2)
				sexTextView.setText(getString(R.string.female));
			else {
				sexTextView.setText("未知");
			}

			// avatar_default is used both while loading and on failure, and the login manager's
			// mask shapes the image.
			avatarImageView.setImageUrl(avatar, R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the avatar-source, gender and rename dialogs once. onClick only shows them.
	 */
	public void DialogCreate() {
		LayoutInflater inflater = getLayoutInflater();

		CharSequence[] items = { getResources().getString(R.string.album), getResources().getString(R.string.camera) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.avatar_source);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the album and item 1 is the camera, following the order of items
				// above.
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					// Request code 10 is handled by the album branch of onActivityResult.
					startActivityForResult(Intent.createChooser(intent, ""), 10);
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/"
							+ "new_avatar" + ".jpg");
					// API.initFileAndDir prepares the path before the camera app writes to it.
					API.initFileAndDir(picFile);
					Uri imageUri = Uri.fromFile(picFile);
					// With EXTRA_OUTPUT the camera writes to picFile, which is why the request 11
					// branch reads picFile instead of the result intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 11);
				}
			}
		});
		builder.setCancelable(true);
		changeIconDialog = builder.create();
		changeIconDialog.setCanceledOnTouchOutside(true);
		changeIconDialog.setCancelable(true);

		final AlertDialog.Builder genderBuilder = new AlertDialog.Builder(this);
		genderBuilder.setTitle(getString(R.string.modify_gender));
		View view = inflater.inflate(R.layout.dialog_raido, (ViewGroup) findViewById(R.id.dialog_content));
		RadioButton radioBoy = (RadioButton) view.findViewById(R.id.radio_boy);
		RadioButton radioGril = (RadioButton) view.findViewById(R.id.radio_gril);
		// A radio tap closes the dialog and sends the current name and birthday together with
		// gender 1 (boy) or 2 (girl).
		radioBoy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				genderDialog.cancel();
				doManagerChild(stid, name, birthday, 1);
			}
		});
		radioGril.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				genderDialog.cancel();
				doManagerChild(stid, name, birthday, 2);
			}
		});
		genderBuilder.setView(view);
		genderDialog = genderBuilder.create();
		genderDialog.setCancelable(true);
		genderDialog.setCanceledOnTouchOutside(true);

		AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
		renameBuilder.setTitle(getString(R.string.modify_name));
		view = inflater.inflate(R.layout.dialog_edit_one, (ViewGroup) findViewById(R.id.dialog_content));

		final EditText editText = (EditText) view.findViewById(R.id.edit_one);
		renameBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) ChildInfoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// This local hides the name field, so the field keeps the old name until
				// doGetChildInformation reloads it.
				String name = editText.getText().toString();
				// Empty input sends no request and shows name_error.
				if (name != null && name.length() != 0) {
					renameDialog.cancel();
					doManagerChild(stid, name, birthday, gender);
				} else
					ToastShow(getString(R.string.name_error));
			}
		});
		renameBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				InputMethodManager imm = (InputMethodManager) ChildInfoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before dismissing so it does not stay open over the
				// profile.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}
		});
		renameBuilder.setView(view);
		renameDialog = renameBuilder.create();
	}

	@Override
	public void onBackPressed() {
		// The back key and back(View) both just finish, with no result set.
		back(null);
	}

	public void back(View v) {
		finish();
	}

	public void onClick(View v) {
		// Only guardians get any reaction; for others every row tap does nothing.
		if (isGuardian) {
			switch (v.getId()) {
			case R.id.line_1:
				changeIconDialog.show();
				break;
			case R.id.line_2:
				renameDialog.show();
				break;
			case R.id.line_3:
				// Expects the text to be "year-month-day". For example, "2015-03-07" gives year
				// 2015, month index 2 (the picker's zero-based month) and day 7.
				final String[] dateArray = birthdayTextView.getText().toString().split("-");
				final int old_year = Integer.parseInt(dateArray[0]);
				final int old_month = Integer.parseInt(dateArray[1]) - 1;
				final int old_day = Integer.parseInt(dateArray[2]);
				DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						// Picking the same date sends nothing. Otherwise the field and the text
						// are updated before the request, so the request carries the new date.
						if (old_year != year || old_month != month || old_day != day) {
							// The month goes back to one-based with zero padding: year 2015, month
							// 2, day 7 becomes "2015-03-07".
							birthday = String.format("%d-%02d-%02d", year, month + 1, day);
							birthdayTextView.setText(birthday);
							doManagerChild(stid, name, birthday, gender);
						}
					}
				}, old_year, old_month, old_day);
				// Birthdays after the present moment cannot be picked.
				dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
				dialog.show();
				break;
			case R.id.line_4:
				genderDialog.show();
				break;
			case R.id.line_5:
				Intent intent = new Intent(this, FamilyMemberListActivity.class);
				// The family list gets both the child id and the full current child JSON.
				intent.putExtra("stid", stid);
				intent.putExtra("obj", childObj.toString());
				startActivity(intent);
				break;
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The album branch does not check resultCode. A null data, for example on cancel, skips
		// the crop, and a Uri that GetPathFromUri cannot format leads to a toast.
		if (requestCode == 10) {
			if (data != null) {
				Uri uri = GetPathFromUri.formatUri(this, data.getData());
				if (uri != null) {
					photoCrop(uri);
				} else {
					Toast.makeText(this, getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK) {
			// The camera branch crops picFile only when external storage is mounted, since picFile
			// lives there.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist) { // 有sd卡
				photoCrop(Uri.fromFile(picFile));
			} else {
				Toast.makeText(this, getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 12) {
			// 从剪切图片返回的数据
			if (data != null && data.getParcelableExtra("data") != null) {
				// Because photoCrop sets return-data, the cropped bitmap comes back in the "data"
				// extra rather than as a file.
				avatarImageBitmap = data.getParcelableExtra("data");
				avatarImageView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));

				// 保存图片
				File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/"
						+ System.currentTimeMillis() + ".jpg");
				API.initFileAndDir(newAvatarPic);
				// Uploads only when API.compressImageToFile returns a non-null result.
				if (API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
					postImage(newAvatarPic);
				}
			}
			// The camera file is deleted whether or not the crop returned a bitmap.
			try {
				if (picFile != null && picFile.exists())
					picFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads one JPEG as "images[0]". On success it passes the returned URL to
	 * doChangeStudentAvator and deletes the local file. The progress dialog is cancelled before
	 * the second request, which shows none.
	 */
	public void postImage(final File image) {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("tag", "");
		params.put("action", "1");
		try {
			// If the file cannot be opened, the request is still sent without the image part.
			params.put("images[0]", image, "image/jpeg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Connection", "Keep-Alive");
		client.setTimeout(10000000);
		client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();

				if (statusCode == 200) {
					// API.dueWithResponse decides whether the response counts as accepted. When it
					// returns false, the server message is toasted.
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, retObj)) {
							if (retObj.getString("message").equals("success")) {
								JSONObject dataObj = retObj.getJSONObject("data");
								Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());
								Iterator<Map.Entry<String, Object>> it = mapobj.entrySet().iterator();
								// Only the first entry the map's iterator yields is used; its
								// value is parsed as JSON and its "url" read.
								Map.Entry<String, Object> entry = it.next();
								JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
								doChangeStudentAvator(imageObj.getString("url"));
								// The local copy is removed only after the URL has been handed on.
								// On failure or a rejected response the file stays on storage.
								image.delete();
							}
						} else {
							ToastShow(retObj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Launches the system crop action on the chosen or captured image with request code 12.
	 */
	protected void photoCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// crop=true 有这句才能出来最后的裁剪页面.
		// A 1:1 aspect forces a square crop.
		intent.putExtra("aspectX", 1);// 这两项为裁剪框的比例.
		intent.putExtra("aspectY", 1);// x:y=1:1
		// The output size follows the avatar view's current pixel width and height.
		intent.putExtra("outputX", avatarImageView.getWidth());// 图片输出大小
		intent.putExtra("outputY", avatarImageView.getHeight());
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		// Makes the crop activity return the bitmap in the result intent, which the request 12
		// branch reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 12);
	}

	/**
	 * Saves an already uploaded avatar URL for this child. On success it only sets
	 * reloadChildList; the screen already shows the cropped bitmap set in onActivityResult.
	 */
	public void doChangeStudentAvator(String avatar) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("avatar", avatar);
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CHANGE_STUDENT_AVATAR, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
							MyApplication.reloadChildList = true;
						} else {
							ToastShow(obj.getString("message"));
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Sends the full set of editable fields, so callers pass current values for everything except
	 * the one being changed. A successful reply triggers a refetch and marks the child list and
	 * child info for reload.
	 */
	public void doManagerChild(int stid, String name, String birthday, int gender) {
		// token, deviceId, stid, name, birthday, gender
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("stid", stid);
		params.put("name", name);
		params.put("birthday", birthday);
		params.put("gender", gender);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.MANAGER_CHILD, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
				if (statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, retObj)) {
							if (retObj.getString("message").equals("success")) {
								// Refetching, rather than patching childObj locally, makes the
								// screen show what the server stored.
								doGetChildInformation();

								MyApplication.reloadChildList = true;
								MyApplication.reloadChildInfo = true;
							} else {
								ToastShow(retObj.getString("message"));
							}
						} else {
							ToastShow(retObj.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Reloads this child by stid, replaces childObj with the "data" object, and redraws the screen
	 * through initView.
	 */
	public void doGetChildInformation() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.CHILD_INFORMATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
				if (statusCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								try {
									// childObj becomes null when the reply has no "data".
									childObj = obj.has("data") ? obj.getJSONObject("data") : null;
									initView();
								} catch (JSONException e) {
									e.printStackTrace();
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
	 * Removes the child from its class. On success the screen switches to the unbound state
	 * without a refetch, and the local parent chat for the old class is removed.
	 */
	public void doExitClass() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("stid", stid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.EXIT_CLASS, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
				if (statusCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								MyApplication.reloadClassInfo = true;
								MyApplication.reloadChildList = true;
								// Mirrors the onCreate visibility rules for a child without a
								// class: the exit button and preview row are hidden and the search
								// row is shown.
								findViewById(R.id.exit_class_button).setVisibility(View.GONE);
								findViewById(R.id.line_6).setVisibility(View.VISIBLE);
								findViewById(R.id.line_7).setVisibility(View.GONE);
								// childObj still holds the old cid, which is used here to find the
								// class's parent chat in the local database.
								if (childObj.has("cid") && childObj.getInt("cid") > 0) {
									JSONObject chatObj = MyApplication.mDbManager.findChat(childObj.getInt("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
									if (chatObj != null)
										MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
								}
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
	 * Unbinds the current user (uid from userInfo) from this child. On success it sets four reload
	 * flags, closes the screen and clears the class parent chat.
	 */
	public void deleteChild() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		try {
			// If userInfo has no uid, the JSONException skips the stid line too, and the request
			// is sent without both.
			params.put("uid", MyApplication.userInfo.getInt("uid"));
			params.put("stid", stid);
		} catch (JSONException e) {
		}
		mpDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.UN_BIND_RELATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
				if (statusCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								MyApplication.reloadChildInfo = true;
								MyApplication.reloadChildList = true;
								MyApplication.reloadClassList = true;
								MyApplication.reloadClassInfo = true;

								// finish only schedules the activity to close, so the chat cleanup
								// below still runs in this callback.
								finish();
								if (childObj.has("cid") && childObj.getInt("cid") > 0) {
									JSONObject chatObj = MyApplication.mDbManager.findChat(childObj.getInt("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
									if (chatObj != null)
										MyApplication.mDbManager.deleteChat(chatObj.getInt("id"));
								}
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
	 * Sends only the token and device id, with no stid. On success it opens the "shareUrl" from
	 * the reply in WebViewActivity.
	 */
	public void doGetChildSchoolClassInformation() {
		mpDialog.show();
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mpDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				mpDialog.cancel();
				if (statusCode == 200) {
					JSONObject obj = API.stringToJSONObject(new String(responseBody));
					try {
						if (API.dueWithResponse(ChildInfoActivity.this, obj)) {
							if (obj.getString("message").equals("success")) {
								Intent intent = new Intent(ChildInfoActivity.this, WebViewActivity.class);
								intent.putExtra("webUrl", obj.getJSONObject("data").getString("shareUrl"));
								// isStudy is false and the title is a fixed literal for this
								// preview.
								intent.putExtra("isStudy", false);
								intent.putExtra("title", "幼儿园预览");
								startActivity(intent);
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
}
