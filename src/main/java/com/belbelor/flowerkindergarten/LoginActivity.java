/*
 * Login screen that signs a user in through the shared MyApplication.mLoginManager and then routes
 * them by role. In onCreate the stored username, password and "remember" flag are loaded from
 * MyApplication.mSharedPreferences. When the network is available and all three are set, login
 * starts automatically. The manager reports back through loginListener, which is attached in
 * onResume and detached in onPause; on "success" the credentials are saved and
 * doLoginUserInformation fetches the user record. Role 16 then goes through
 * doGetGuardianshipStudentList, which opens MainActivity for a non-empty student list and
 * CreateChildActivity otherwise; other roles open MainActivity directly.
 */
package com.belbelor.flowerkindergarten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.util.API;
import com.belbelor.util.LoginManager;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Activity
 */
public class LoginActivity extends BaseActivity {

    private EditText usernameEditText = null;
    private EditText passwordEditText = null;
    private TextView registerView = null;
    private TextView forgetView = null;
    private TextView login_logo_label = null;
    /**
     * Credentials used by the next doLogin call; loginClick overwrites them from the input fields.
     */
    private String username = "";
    private String password = "";
    private LoginManager.OnLoginListener loginListener = null;
    private ProgressDialog mpDialog = null;
    /**
     * Whether automatic login is allowed; it is read from preferences and never changed here.
     */
    boolean remember = false;

    /**
     * 创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 初始化progressdialog
        this.mpDialog = new ProgressDialog(this.getParent());
        this.mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mpDialog.setMessage("Loading");
        this.mpDialog.setIndeterminate(false);
        this.mpDialog.setCancelable(false);

        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        registerView = (TextView) findViewById(R.id.register);
        forgetView = (TextView) findViewById(R.id.forget);
        login_logo_label = (TextView) findViewById(R.id.login_logo_label);
        login_logo_label.setText(getString(R.string.tordara_parents));

        //从本地中获取用户的名字和密码、记住密码  如果记住密码，则自动登录
        username = MyApplication.mSharedPreferences.getString("username", "");
        password = MyApplication.mSharedPreferences.getString("password", "");
        remember = MyApplication.mSharedPreferences.getBoolean("remember", false);
        usernameEditText.setText(username);
        passwordEditText.setText(password);

        // Register and forgotten-password both open RegisterActivity inside the activity group,
        // differing only in the mode extra and the sub-activity name.
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("mode", RegisterActivity.MODE_REGISTER);
                NormalActivityGroup.myGroup.startSubActivity("RegisterActivity", intent);
            }
        });

        forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("mode", RegisterActivity.MODE_RESET);
                NormalActivityGroup.myGroup.startSubActivity("ResetActivity", intent);
            }
        });

        loginListener = new LoginManager.OnLoginListener() {
            @Override
            public void login(JSONObject object) {
                // Dismisses the spinner shown by doLogin for every outcome; a null result shows
                // the init_failed message.
                mpDialog.cancel();
                if (object != null) {
                    try {
                        // Only the literal message "success" counts as a login; any other message
                        // is shown to the user as is.
                        if (object.getString("message").equals("success")) {
                            //保存用户的名字和密码
                            savePreferences(username, password);
                            doLoginUserInformation();
                        } else {
                            ToastShow(object.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastShow(LoginActivity.this.getString(R.string.init_failed));
                }
            }
        };

        // Auto-login needs a network, both stored credentials non-empty and the remember flag set.
        // Without a network, a warning dialog is shown and no login is attempted.
        if (API.isNetworkAvailable(this)) {
            if (username.length() > 0 && password.length() > 0 && remember) {
                this.doLogin();
            }
        } else {
            Dialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();
            alertDialog.setTitle(getString(R.string.network_no_hint));
            alertDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached only while this screen is in the foreground; onPause replaces
        // it with null.
        MyApplication.mLoginManager.setLoginListener(loginListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.mLoginManager.setLoginListener(null);
    }


    public void doLogin() {
        mpDialog.show();
        // The result arrives asynchronously through loginListener.
        MyApplication.mLoginManager.doLogin(username, password);
    }

    /**
     * 登录按钮监听
     */
    public void loginClick(View v) {
        username = usernameEditText.getText().toString();
        password = passwordEditText.getText().toString();
        // Empty fields are rejected locally with a hint instead of being sent.
        if (username.length() == 0 || password.length() == 0) {
            ToastShow(getString(R.string.enter_username_and_password));
        } else {
            this.doLogin();
        }
    }

    /**
     * 家长获取学生信息，如果学生为空则跳转到创建宝宝信息界面。
     */
    public void doGetGuardianshipStudentList() {
        mpDialog.show();

        // Sends the token and device id held in MyApplication.
        RequestParams rp = new RequestParams();
        rp.put("token", MyApplication.token);
        rp.put("deviceId", MyApplication.DEVICEID);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = API.ROOT_URL + API.GURADIANSHIP_STUDENT_LIST;
        client.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                mpDialog.cancel();
                // The body is parsed only for status 200; the spinner is cancelled first in every
                // case.
                if (stateCode == 200) {
                    JSONObject rootObj = API.stringToJSONObject(new String(responseBody));
                    try {
                        // API.dueWithResponse decides whether the response is handled here; when
                        // it returns false, the server message is shown instead.
                        if (API.dueWithResponse(LoginActivity.this, rootObj)) {
                            if (rootObj.getString("message").equals("success")) {
                                JSONArray dataArray = API.stringToJSONArray(rootObj.getString("data"));
                                // A non-empty "data" array opens MainActivity and finishes the
                                // whole activity group. A null or empty array leads to
                                // CreateChildActivity in login mode instead.
                                if (dataArray != null && dataArray.length() != 0) {
                                    //进入主界面
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    LoginActivity.this.startActivity(intent);
                                    NormalActivityGroup.myGroup.finish();
                                } else {
                                    //创建宝宝信息
                                    Intent intent = new Intent(LoginActivity.this, CreateChildActivity.class);
                                    intent.putExtra("mode", CreateChildActivity.LOGIN_MODE);
                                    NormalActivityGroup.myGroup.startSubActivity("CreateChildActivity", intent);
                                }
                            } else {
                                ToastShow(rootObj.getString("message"));
                            }
                        } else {
                            ToastShow(rootObj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 物理返回按钮监听
     */
    @Override
    public void onBackPressed() {
        // Back on this screen ends the whole process rather than returning to a previous screen.
        System.exit(0);
    }

    /**
     * Fetches the logged-in user's record after a successful login; unlike doLogin and the
     * student-list call, it shows no spinner.
     */
    public void doLoginUserInformation() {
        RequestParams rp = new RequestParams();
        rp.put("token", MyApplication.token);
        rp.put("deviceId", MyApplication.DEVICEID);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = API.ROOT_URL + API.LOGIN_USER_INFORMATION;
        client.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                if (stateCode == 200) {
                    JSONObject rootObj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(LoginActivity.this, rootObj)) {
                            // If dueWithResponse passes but the message is not "success", nothing
                            // further happens and the user stays on this screen.
                            if (rootObj.getString("message").equals("success")) {
                                // The user record and its integer role are cached in MyApplication
                                // for later screens.
                                MyApplication.userInfo = rootObj.getJSONObject("data");
                                MyApplication.ROLE = rootObj.getJSONObject("data").getInt("role");
                                //家长再看有没有孩子，老师和园长直接进入主界面
                                if (MyApplication.ROLE == 16) {
                                    doGetGuardianshipStudentList();
                                } else {
                                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    NormalActivityGroup.myGroup.finish();
                                }
                            }
                        } else {
                            ToastShow(rootObj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
