/*
 * Lets a guardian either register a new child (name, birthday, gender, relationship title,
 * nickname) or join an existing child with an invite code, switched by a segmented control. On
 * start it fetches relationship titles from the server and fills both title fields with the first
 * one. The complete button posts to the create or bind endpoint. A create in login or register
 * mode, and every successful bind, then fetch the guardian's student list and switch to the first
 * student before opening MainActivity; a create in other modes sets reload flags and finishes. The
 * mode extra also decides which window hosts the dialogs and how back exits.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.view.SegmentedGroup;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChildActivity extends BaseActivity {
	/**
	 * Values of the "mode" intent extra: PERSONAL_MODE runs as a standalone activity, while the
	 * other values are handled as if the activity sits inside a parent group.
	 */
	public static final int LOGIN_MODE = 0;
	public static final int REGISTER_MODE = 1;
	public static final int PERSONAL_MODE = 2;
	public static final int CHILD_MODE = 3;

	private EditText childNameEdit = null;
	private EditText nicknameEdit = null;
	private EditText relationshipEdit = null;
	private TextView child_birthday_edit = null;
	private EditText inviteNicknameEdit = null;
	private EditText inviteRelationshipEdit = null;
	private RadioButton boyRadioButton = null;
	private RadioButton girlRadioButton = null;
	/**
	 * Set only by the radio buttons: "1" for boy, "2" for girl; it starts as boy.
	 */
	private String gender = "1";
	/**
	 * Written by the date dialog as year-month-day with zero padding; while it is still empty, the
	 * create path refuses to submit.
	 */
	private String birthday = "";
	/**
	 * Stays -1 when the extra is missing, which falls into the non-personal branches everywhere.
	 */
	private int mode = -1;
	public AlertDialog dateDialog = null;
	/**
	 * True while the create segment is shown; it chooses which request the complete button sends.
	 */
	private boolean isCreate = true;
	/**
	 * One spinner shared by every request in this screen; it is non-cancelable, so only the
	 * response callbacks close it.
	 */
	private ProgressDialog mpDialog = null;
	/**
	 * Stays null until the titles request succeeds; the title picker reads it.
	 */
	private JSONArray relationshipArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 软键盘默认隐藏，弹出时调整布局大小
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_create_child);
		mode = getIntent().getIntExtra("mode", -1);

		// 创建/邀请切换
		SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.child_segment);
		segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);

		childNameEdit = (EditText) findViewById(R.id.child_name_edit);
		nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
		relationshipEdit = (EditText) findViewById(R.id.relationship_edit);
		child_birthday_edit = (TextView) findViewById(R.id.child_birthday_edit);
		inviteNicknameEdit = (EditText) findViewById(R.id.invite_nickname_edit);
		inviteRelationshipEdit = (EditText) findViewById(R.id.invite_relationship_edit);
		boyRadioButton = (RadioButton) findViewById(R.id.radioButton_boy);
		girlRadioButton = (RadioButton) findViewById(R.id.radioButton_girl);
		// Outside personal mode the progress dialog is built on getParent(), and the segment
		// switch replaces the title bar.
		if (mode == PERSONAL_MODE) {
			mpDialog = new ProgressDialog(CreateChildActivity.this);
			findViewById(R.id.child_segment).setVisibility(View.GONE);
			findViewById(R.id.title).setVisibility(View.VISIBLE);
		} else {
			mpDialog = new ProgressDialog(getParent());
			findViewById(R.id.child_segment).setVisibility(View.VISIBLE);
			findViewById(R.id.title).setVisibility(View.GONE);
		}

		findViewById(R.id.radio_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isCreate = true;
						findViewById(R.id.create_child_layout).setVisibility(
								View.VISIBLE);
						findViewById(R.id.invite_layout).setVisibility(
								View.GONE);
					}
				});
		findViewById(R.id.radio_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isCreate = false;
						findViewById(R.id.create_child_layout).setVisibility(
								View.GONE);
						findViewById(R.id.invite_layout).setVisibility(
								View.VISIBLE);
					}
				});

		// Applied after the branch so the spinner is set up the same way whichever context built
		// it.
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		boyRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "1";
			}
		});

		girlRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "2";
			}
		});

		// Built once here, before the click listener that shows it.
		dateDialogCreate();
		child_birthday_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});

		findViewById(R.id.complete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The create path checks only the birthday and the gender value; an empty
						// child name is still sent.
						if (isCreate) {
							String name = childNameEdit.getText().toString();
							if (birthday.length() == 0
									|| gender.equals("0")) {
								ToastShow(getString(R.string.please_write_full));
								return;
							}
							doManagerChild("add", "0", name, birthday, gender);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									childNameEdit.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						} else {
							// The invite code is read from the view with id phone_edit.
							String code = ((TextView) findViewById(R.id.phone_edit))
									.getText().toString();
							if (code.length() == 0) {
								ToastShow(getString(R.string.please_write_full));
							} else {
								doSendAccept(code);
							}
						}
					}
				});

		// Started last, so the spinner it shows is already configured.
		loadRelationshipArray();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fetches the relationship titles and prefills both title fields with the first entry. The
	 * spinner is cancelled after every success callback, including non-200 states and parse
	 * errors.
	 */
	private void loadRelationshipArray() {
		mpDialog.show();
		RequestParams rp = new RequestParams();
		rp.put("token", MyApplication.token);
		rp.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		String url = API.ROOT_URL + API.LIST_TITLES_RELATION;
		client.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int state, Header[] header, byte[] data) {
				if (state == 200) {
					JSONObject jo = API.stringToJSONObject(new String(data));
					try {
						// When dueWithResponse returns true but the message is not "success",
						// nothing is shown.
						if (API.dueWithResponse(CreateChildActivity.this, jo)) {
							if (jo.getString("message").equals("success")) {
								relationshipArray = API.stringToJSONArray(jo
										.getString("data"));
								// getString(0) throws on an empty array; the catch below swallows
								// it and both fields keep their current text.
								relationshipEdit.setText(relationshipArray
										.getString(0));
								inviteRelationshipEdit.setText(relationshipArray
										.getString(0));
							}
						} else {
							ToastShow(jo.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mpDialog.cancel();
			}

			@Override
			public void onFailure(int state, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	/**
	 * Builds the birthday picker once. Years run from 1990 to the current year and start at the
	 * current year. The day picker always offers 1 to 31, whatever month is chosen.
	 */
	public void dateDialogCreate() {
		AlertDialog.Builder builder;
		if (mode == PERSONAL_MODE) {
			builder = new AlertDialog.Builder(this);
		} else {
			builder = new AlertDialog.Builder(getParent());
		}

		builder.setTitle(getString(R.string.choose_birthday));
		LayoutInflater inflater = getLayoutInflater();
		View dialog_view = inflater
				.inflate(R.layout.dialog_numberpicker,
						(ViewGroup) findViewById(R.id.dialog_content));

		final NumberPicker numberPickerYear = (NumberPicker) dialog_view
				.findViewById(R.id.numberpicker_year);
		final NumberPicker numberPickerMonth = (NumberPicker) dialog_view
				.findViewById(R.id.numberpicker_month);
		final NumberPicker numberPickerDay = (NumberPicker) dialog_view
				.findViewById(R.id.numberpicker_day);
		numberPickerYear.setMinValue(1990);
		int year = Integer.valueOf(DateDeal.getYear(new Date()));
		numberPickerYear.setMaxValue(year);
		numberPickerYear.setValue(year);
		numberPickerMonth.setMaxValue(12);
		numberPickerMonth.setMinValue(1);
		numberPickerDay.setMaxValue(31);
		numberPickerDay.setMinValue(1);

		Button ok_button = (Button) dialog_view.findViewById(R.id.button_ok);
		Button cancel_button = (Button) dialog_view
				.findViewById(R.id.button_cancel);
		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String y = String.valueOf(numberPickerYear.getValue());
				String m = String.valueOf(numberPickerMonth.getValue());
				String d = String.valueOf(numberPickerDay.getValue());
				// Pads single digits so the string has a fixed width, e.g. 2015, 3, 7 becomes
				// "2015-03-07".
				if (m.length() == 1) {
					m = "0" + m;
				}
				if (d.length() == 1) {
					d = "0" + d;
				}
				birthday = y + "-" + m + "-" + d;
				child_birthday_edit.setText(birthday);
				dateDialog.cancel();
			}
		});
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.cancel();
			}
		});
		builder.setView(dialog_view);
		// Kept in a field so the ok and cancel handlers, and the birthday view's click listener,
		// can reach the same dialog.
		dateDialog = builder.create();
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * In personal mode only this activity closes; otherwise the whole group is finished and
	 * cleanPreferences runs.
	 */
	public void back(View view) {
		if (mode == PERSONAL_MODE) {
			finish();
		} else {
			NormalActivityGroup.myGroup.finish();
			cleanPreferences();
		}
	}

	/**
	 * Shows the fetched titles as a list. A choice is written into both the create and invite
	 * title fields, so the two forms stay in step. JSON errors are ignored and leave the fields
	 * unchanged.
	 */
	public void relationshipEdit(View v) {
		try {
			final CharSequence[] items = new CharSequence[relationshipArray
					.length()];
			for (int i = 0; i < relationshipArray.length(); i++) {
				items[i] = relationshipArray.getString(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("孩子对您的称谓");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						relationshipEdit.setText(relationshipArray
								.getString(which));
						inviteRelationshipEdit.setText(relationshipArray
								.getString(which));
					} catch (JSONException e) {
					}
				}
			});
			Dialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.setCancelable(true);
			dlg.show();
		} catch (JSONException e) {
		}
	}

	/**
	 * Sends the child form, with title and nickname read from the create fields. The caller passes
	 * stid "0" with action "add". The spinner closes when a response arrives; a chained request
	 * shows it again.
	 */
	public void doManagerChild(final String action, String stid,
			final String name, String birthday, String gender) {
		RequestParams rp = new RequestParams();
		rp.put("token", MyApplication.token);
		rp.put("deviceId", MyApplication.DEVICEID);
		rp.put("action", action);
		rp.put("stid", stid);
		rp.put("name", name);
		rp.put("birthday", birthday);
		rp.put("gender", gender);
		rp.put("title", relationshipEdit.getText().toString());
		rp.put("nickname", nicknameEdit.getText().toString());
		mpDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		String url = API.ROOT_URL + API.CREATE_STUDENT;
		client.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int state, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (state == 200) {
					JSONObject jo = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(CreateChildActivity.this, jo)) {
							if (jo.getString("message").equals("success")) {
								// Login and register modes go on to pick an active child. Other
								// modes ask other screens to reload user info and the child list,
								// then close.
								if (mode == LOGIN_MODE || mode == REGISTER_MODE) {
									doGetGuardianshipStudentList();
								} else {
									MyApplication.reloadUserInfo = true;
									MyApplication.reloadChildList = true;
									ToastShow(getString(R.string.create_success));
									finish();
								}
								// umeng
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("relation", relationshipEdit.getText()
										.toString());
								MobclickAgent.onEvent(CreateChildActivity.this,
										"STUDENT_COUNT", map);
							} else {
								ToastShow(jo.getString("message"));
							}
						} else {
							ToastShow(jo.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int state, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	/**
	 * Fetches the guardian's students and switches to the first one. A null or empty list ends the
	 * chain here, with the spinner already closed and no message shown.
	 */
	public void doGetGuardianshipStudentList() {
		RequestParams rp = new RequestParams();
		rp.put("token", MyApplication.token);
		rp.put("deviceId", MyApplication.DEVICEID);
		mpDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		String url = API.ROOT_URL + API.GURADIANSHIP_STUDENT_LIST;
		client.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int state, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (state == 200) {
					JSONObject jo = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(CreateChildActivity.this, jo)) {
							if (jo.getString("message").equals("success")) {
								JSONArray jsonArray = API.stringToJSONArray(jo
										.getString("data"));
								if (jsonArray != null
										&& jsonArray.length() != 0) {
									doChangeStudent(jsonArray.getJSONObject(0)
											.getString("stid"));
								}
							} else {
								ToastShow(jo.getString("message"));
							}
						} else {
							ToastShow(jo.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int state, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	/**
	 * Makes the given student active. On success it opens MainActivity and finishes the activity
	 * group held in NormalActivityGroup.myGroup.
	 */
	public void doChangeStudent(String stid) {
		RequestParams rp = new RequestParams();
		rp.put("token", MyApplication.token);
		rp.put("deviceId", MyApplication.DEVICEID);
		rp.put("stid", stid);
		mpDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		String url = API.ROOT_URL + API.CHANGE_CHILD;
		client.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int state, Header[] header, byte[] data) {
				mpDialog.cancel();
				if (state == 200) {
					JSONObject jo = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(CreateChildActivity.this, jo)) {
							if (jo.getString("message").equals("success")) {
								Intent intent = new Intent(
										CreateChildActivity.this,
										MainActivity.class);
								startActivity(intent);
								NormalActivityGroup.myGroup.finish();
							}
						} else {
							ToastShow(jo.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int state, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}

	/**
	 * Binds the guardian to a child via the invite code, sending the title and nickname from the
	 * invite fields. Success always continues to the student-list request, whatever the mode.
	 * Every exception in the handler is swallowed silently.
	 */
	public void doSendAccept(String code) {
		RequestParams rp = new RequestParams();
		rp.put("token", MyApplication.token);
		rp.put("deviceId", MyApplication.DEVICEID);
		rp.put("code", code);
		rp.put("title", inviteRelationshipEdit.getText().toString());
		rp.put("nickname", inviteNicknameEdit.getText().toString());
		mpDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		String url = API.ROOT_URL + API.BIND_RELATION;
		client.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int state, Header[] header, byte[] data) {
				mpDialog.cancel();
				try {
					if (state == 200) {
						JSONObject jo = API.stringToJSONObject(new String(data));
						if (API.dueWithResponse(CreateChildActivity.this, jo)) {
							if (jo.getString("message").equals("success")) {
								doGetGuardianshipStudentList();
							} else {
								ToastShow(jo.getString("message"));
							}
						} else {
							ToastShow(jo.getString("message"));
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int state, Header[] header, byte[] data,
					Throwable error) {
				mpDialog.cancel();
			}
		});
	}
}
