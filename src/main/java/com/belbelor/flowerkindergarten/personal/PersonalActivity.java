/*
 * Shows the signed-in user's avatar and name, opens the personal sub-screens, and confirms logout.
 * On each resume the screen registers its logout listener with the shared login manager. When the
 * shared reloadUserInfo flag is set, it clears the flag, fills the views from the cached
 * MyApplication.userInfo, and posts a request whose successful reply replaces that cache and fills
 * the views again. Both requests share one spinner dialog, which is shown before the post and
 * cancelled in every callback. A confirmed logout calls the login manager, and the registered
 * listener decides whether to leave the screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.flowerkindergarten.growUp.FamilyMemberListActivity;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal tab screen. Its dialogs use getParent() as their context when it runs embedded under a
 * parent activity, and the screen itself otherwise.
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Name and avatar views are filled only by initInformation; they stay at their layout defaults
     * until userInfo is present and complete.
     */
    private TextView fatherNameTextView = null;
    private TextView familyOrApplyTextView = null;
    private SmartImageView fatherImageView = null;

    /**
     * Kept as a field so that onResume can register the same instance again each time the screen
     * returns to the front.
     */
    private LoginManager.OnLogoutListener logoutListener = null;
    /**
     * A single spinner serves both requests; because it is not cancelable, only a request callback
     * or the logout listener closes it.
     */
    private ProgressDialog mpDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        mpDialog = new ProgressDialog(PersonalActivity.this.getParent() != null ? PersonalActivity.this.getParent() : this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);
        findViewById(R.id.line_1).setOnClickListener(this);
        findViewById(R.id.line_2).setOnClickListener(this);
        findViewById(R.id.line_3).setOnClickListener(this);
        findViewById(R.id.line_5).setOnClickListener(this);
        findViewById(R.id.line_6).setOnClickListener(this);
        findViewById(R.id.logout_button).setOnClickListener(this);
        this.fatherNameTextView = (TextView) findViewById(R.id.text_line1_1);
        this.familyOrApplyTextView = (TextView) findViewById(R.id.familyOrApply);
        this.fatherImageView = (SmartImageView) findViewById(R.id.image_line1_1);

        // With any role other than 16, the line_5 row reads as the class-apply entry and the
        // line_3 child-list row and its divider are hidden; with role 16 it reads as my family.
        // onClick branches on the same test, so the label and the target screen always agree.
        if (MyApplication.ROLE != 16) {
            familyOrApplyTextView.setText(R.string.class_apply);
            findViewById(R.id.line_3).setVisibility(View.GONE);
            findViewById(R.id.cut_line3).setVisibility(View.GONE);
        } else {
            familyOrApplyTextView.setText(R.string.my_family);
        }

        // A null result still closes the spinner but leaves the user on this screen. A non-null
        // result clears the stored preferences, starts NormalActivityGroup and finishes this
        // screen, so Back cannot return to it.
        this.logoutListener = new LoginManager.OnLogoutListener() {
            @Override
            public void logout(JSONObject obj) {
                mpDialog.cancel();
                if (obj != null) {
                    PersonalActivity.this.cleanPreferences();
                    Intent intent = new Intent(PersonalActivity.this, NormalActivityGroup.class);
                    PersonalActivity.this.startActivity(intent);
                    PersonalActivity.this.finish();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume rather than once in onCreate, because a screen opened from
        // here may install its own listener while it is in front.
        MyApplication.mLoginManager.setLogoutListener(logoutListener);
        // The flag is reset before the request, so later resumes skip the fetch until something
        // sets it again. Calling initInformation first shows the cached data while the request is
        // still running.
        if (MyApplication.reloadUserInfo) {
            MyApplication.reloadUserInfo = false;
            initInformation();
            doLoginUserInformation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished screen lets go of the login manager's listener; any screen it opened that set
        // its own has finished before it.
        if (isFinishing())
            MyApplication.mLoginManager.setLogoutListener(null);
    }

    @Override
    public void onClick(View v) {
        // Each row opens one screen, except line_2, which first asks the server for kindergarten
        // information and picks the screen from the reply.
        switch (v.getId()) {
            case R.id.line_1:
                Intent intent = new Intent(PersonalActivity.this, PersonalInfoActivity.class);
                this.startActivity(intent);
                break;
            case R.id.line_2:
                this.doGetChildSchoolClassInformation();
                break;
            case R.id.line_3:
                Intent childListIntent = new Intent(PersonalActivity.this, ChildListActivity.class);
                this.startActivity(childListIntent);
                break;
            case R.id.line_5:
                if (MyApplication.ROLE != 16) {
                    Intent applyIntent = new Intent(this, ApplyActivity.class);
                    this.startActivity(applyIntent);
                } else {
                    Intent familyIntent = new Intent(this, FamilyMemberListActivity.class);
                    startActivity(familyIntent);
                }
                break;
            case R.id.line_6:
                Intent settingIntent = new Intent(this, FeatureSetActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.logout_button:
                // Logout runs only from the positive button; the negative button just closes the
                // dialog.
                Dialog alertDialog = new AlertDialog.Builder(PersonalActivity.this.getParent() != null ? PersonalActivity.this.getParent() : this)
                        .setIcon(R.drawable.warning)
                        .setTitle(R.string.logout_confirm)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                MyApplication.mLoginManager.doLogout();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    //-  API - Start
    public void doLoginUserInformation() {
        // Shown before the post and cancelled in both onFailure and onSuccess, so a request left
        // unanswered keeps the non-cancelable spinner up.
        mpDialog.show();

        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.LOGIN_USER_INFORMATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                // Any other status code arriving on the success path only closes the spinner.
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        // When dueWithResponse rejects the reply, the server's message is shown as
                        // a toast. When it accepts the reply but the message is not "success",
                        // nothing happens and the old userInfo stays.
                        if (API.dueWithResponse(PersonalActivity.this, obj)) {
                            String message = obj.getString("message");
                            if (message.equals("success")) {
                                MyApplication.userInfo = obj.getJSONObject("data");
                                initInformation();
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

    public void doGetChildSchoolClassInformation() {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                // Same status gate as the login-info request; only a 200 reply is parsed.
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(PersonalActivity.this, obj)) {
                            String message = obj.getString("message");
                            // On "success", data.shareUrl opens in WebViewActivity with isStudy
                            // false. Otherwise role 16 goes to SearchKindergartenActivity, and
                            // other roles see the server message as a toast.
                            if (message.equals("success")) {
                                Intent intent = new Intent(PersonalActivity.this, WebViewActivity.class);
                                intent.putExtra("webUrl", obj.getJSONObject("data").getString("shareUrl"));
                                intent.putExtra("isStudy", false);
                                intent.putExtra("title", "幼儿园预览");
                                PersonalActivity.this.startActivity(intent);
                            } else {
                                if (MyApplication.ROLE == 16) {
                                    Intent intent = new Intent(PersonalActivity.this, SearchKindergartenActivity.class);
                                    PersonalActivity.this.startActivity(intent);
                                } else {
                                    ToastShow(obj.getString("message"));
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
     * Reads only the shared MyApplication.userInfo; when it is null, the views are not touched.
     */
    public void initInformation() {
        if (MyApplication.userInfo != null) {
            try {
                // All these fields are required; a missing one aborts the update
                MyApplication.userInfo.getString("uid");
                MyApplication.userInfo.getString("gender");
                MyApplication.userInfo.getString("role");
                String avatar = MyApplication.userInfo.getString("avatar");
                MyApplication.userInfo.getString("nickname");
                String name = MyApplication.userInfo.getString("name");
                MyApplication.userInfo.getString("mobile");

                // avatar_default is passed for both drawable arguments, and the login manager's
                // mask image is passed last.
                this.fatherImageView.setImageUrl(avatar,
                        R.drawable.avatar_default,
                        R.drawable.avatar_default,
                        MyApplication.mLoginManager.getAvatarMaskImage());
                fatherNameTextView.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //-  API - End
}
