/*
 * Shows the current class's list of entries fetched from the server and lets the user approve or
 * reject pending ones, or switch which class is current. onCreate sets up the list, then starts
 * three independent requests: the entry list, the current class's details (for the title) and the
 * list of classes (for the switch dialog). The inner adapter reads the shared `array` field
 * directly, so each reply that replaces it must be followed by notifyDataSetChanged. Approving or
 * rejecting reloads the list and the hint data. Changing class reloads both the list and the class
 * details. Every request except the class list shows the one shared spinner and cancels it in both
 * its success and failure handlers.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends BaseActivity {
    private PullToRefreshListView pullToRefreshListView = null;
    private ListAdapter adapter = null;
    /**
     * One spinner instance serves every request. It is not cancelable, so the user cannot dismiss
     * it. Whichever reply arrives first hides it.
     */
    private ProgressDialog mpDialog = null;
    /**
     * Rows behind the adapter, each read for "status", "name", "created" and "cgid". It starts
     * empty and is replaced whole by a successful list reply.
     */
    private JSONArray array = new JSONArray();
    /**
     * Classes offered in the switch dialog, each read for "name" and "cid". It stays empty until
     * doGetClassList succeeds.
     */
    private JSONArray classArray = new JSONArray();
    private TextView title = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        title = (TextView) findViewById(R.id.title);

        // The adapter must go on the wrapped ListView, not on the pull-to-refresh container.
        ListView listView = pullToRefreshListView.getRefreshableView();
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);

        findViewById(R.id.switch_class).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the class list has arrived, classArray is still its initial empty array,
                // so tapping the switch shows the error toast instead of an empty dialog.
                if (classArray == null || classArray.length() <= 0) {
                    ToastShow(getString(R.string.no_class_change_error));
                    return;
                }

                // Labels are filled in the same index order as classArray, so `which` in the item
                // callback maps straight back. For example, tapping the third label reads
                // classArray[2]'s "cid".
                String[] groups = new String[0];
                try {
                    groups = new String[classArray.length()];
                    for (int i = 0; i < classArray.length(); i++) {
                        groups[i] = classArray.getJSONObject(i).getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AlertDialog myDialog = new AlertDialog.Builder(ApplyActivity.this).setTitle(getString(R.string.pleace_choose_class))
                        .setItems(groups, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chooser is closed before the request starts, so only the
                                // spinner from doGetChangeClass remains on screen.
                                dialog.dismiss();
                                try {
                                    doGetChangeClass(classArray.getJSONObject(which).getInt("cid"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .create();
                //设置对话框以外取消
                myDialog.setCanceledOnTouchOutside(true);
                //设置按下 返回键 是否消失
                myDialog.setCancelable(true);

                myDialog.show();
            }
        });
        // The three requests are asynchronous and independent, so their replies can arrive in any
        // order. Each one fills only its own part of the screen: the list, the title or
        // classArray.
        doGetApplyList();
        doClassInformation();
        doGetClassList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used directly as the layout's back handler with the tapped view, and with null from
     * onBackPressed. Either way it simply finishes this screen.
     */
    public void back(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Posts token and deviceId, then replaces `array` with the reply's "data" array only when
     * dueWithResponse accepts the reply and "message" is "success". An accepted reply with any
     * other message leaves the list unchanged and shows nothing. A failed request only hides the
     * spinner.
     */
    public void doGetApplyList() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_CLASS_APPLY, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        // When dueWithResponse rejects the reply, the server's "message" is shown
                        // as a toast.
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                array = obj.getJSONArray("data");
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastShow(obj.getString("message"));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    /**
     * Approves one entry by its cgid. On success it refetches the whole list rather than editing
     * the row, so the row's new status comes from the server. It also asks mDataSyncManager to
     * reload its hint data. A non-success message is toasted.
     */
    public void doPass(int cgid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cgid", cgid);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.PASS_APPLY, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                doGetApplyList();
                                MyApplication.mDataSyncManager.reloadHintData();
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

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    /**
     * Same request and reply flow as doPass, but against REJECT_APPLY.
     */
    public void doReject(int cgid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cgid", cgid);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.REJECT_APPLY, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                doGetApplyList();
                                MyApplication.mDataSyncManager.reloadHintData();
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

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    /**
     * Runs without the spinner and ignores failures. The only visible effect of a failure is the
     * "no class" toast when the switch is tapped.
     */
    public void doGetClassList() {

        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.LIST_CLASS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // "data" is read as a string and parsed by API.stringToJSONArray,
                                // unlike the entry list, which reads it with getJSONArray.
                                classArray = API.stringToJSONArray(obj.getString("data"));
                            }
                        } else {
                            ToastShow(obj.getString("message"));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {

            }
        });
    }

    /**
     * Makes the class with this cid current on the server. On success it reloads the entry list
     * and the class details, so the rows and the title follow the new class. classArray itself is
     * not refetched.
     */
    public void doGetChangeClass(int cid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cid", cid);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.CHANGE_CLASS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                doGetApplyList();
                                doClassInformation();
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

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    /**
     * Fetches the current class's details and stores them in the global
     * MyApplication.currentClass, which other screens can read. The title shows that object's
     * "name".
     */
    public void doClassInformation() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.CLASS_INFORMATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));

                    try {
                        if (API.dueWithResponse(ApplyActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                MyApplication.currentClass = obj.getJSONObject("data");
                                title.setText(MyApplication.currentClass.getString("name"));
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

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    /**
     * Backed by the outer `array` field rather than its own copy, so replacing that field and
     * calling notifyDataSetChanged is enough to redraw.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // A null `array` counts as zero rows.
            return array == null ? 0 : array.length();
        }

        /**
         * Returns the row's object, or null when the position has no value, because JSONArray.get
         * throws JSONException there and the exception is caught.
         */
        public Object getItem(int position) {

            Object o = null;
            try {
                o = array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }

        /**
         * The position doubles as the id, because the rows carry no id that the adapter exposes.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem;

            if (convertView == null) {

                // Creates a ViewHolder and stores references to the child views
                // we want to bind data to.
                innerItem = new InnerItem();


                // Inflation and the view lookups happen only for a new row view. Recycled views
                // reuse the holder stored in their tag.
                convertView = mInflater.inflate(R.layout.adapter_apply, null);
                innerItem.address = (TextView) convertView.findViewById(R.id.address);
                innerItem.title = (TextView) convertView.findViewById(R.id.title);
                innerItem.status = (TextView) convertView.findViewById(R.id.status);
                innerItem.request = (Button) convertView.findViewById(R.id.request);
                innerItem.reject = (Button) convertView.findViewById(R.id.reject);
                innerItem.buttonLayout = (LinearLayout) convertView.findViewById(R.id.button_layout);

                // The click listeners are attached once per inflated view, so they cannot capture
                // a position. They read the row index from the button's tag instead.
                innerItem.request.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, a recycled view currently showing row 4 has tag 4, so the
                        // tap approves array[4]'s "cgid".
                        int index = Integer.valueOf(v.getTag().toString());
                        JSONObject obj = (JSONObject) getItem(index);
                        try {
                            doPass(obj.getInt("cgid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                innerItem.reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = Integer.valueOf(v.getTag().toString());
                        JSONObject obj = (JSONObject) getItem(index);
                        try {
                            doReject(obj.getInt("cgid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                convertView.setTag(innerItem);
            } else {

                // Get the ViewHolder back to get fast access to the TextViews.
                innerItem = (InnerItem) convertView.getTag();

            }

            JSONObject obj = (JSONObject) getItem(position);
            // The tags are set again on every bind, because a recycled view moves between
            // positions. A stale tag would act on the wrong row.
            innerItem.request.setTag(position);
            innerItem.reject.setTag(position);

            if (obj != null) {
                try {
                    // Status 1 shows the approve/reject buttons. Status 2 hides them and shows the
                    // "passed" text. Any other value, such as 0 or 3, shows "rejected".
                    if (obj.getInt("status") == 1) {
                        innerItem.buttonLayout.setVisibility(View.VISIBLE);
                        innerItem.status.setVisibility(View.GONE);
                    } else if (obj.getInt("status") == 2) {
                        innerItem.buttonLayout.setVisibility(View.GONE);
                        innerItem.status.setVisibility(View.VISIBLE);
                        innerItem.status.setText(R.string.passed);
                    } else {
                        innerItem.buttonLayout.setVisibility(View.GONE);
                        innerItem.status.setVisibility(View.VISIBLE);
                        innerItem.status.setText(R.string.rejected);
                    }

                    innerItem.title.setText(obj.getString("name"));
                    // The "created" value is shown in the view held as `address`.
                    innerItem.address.setText(obj.getString("created"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return convertView;
        }

        /**
         * Holds the child views of one inflated row so getView skips findViewById on recycled
         * rows.
         */
        public final class InnerItem {

            public TextView address;
            public TextView title;
            public TextView status;
            public Button request;
            public Button reject;
            public LinearLayout buttonLayout;
        }
    }
}
