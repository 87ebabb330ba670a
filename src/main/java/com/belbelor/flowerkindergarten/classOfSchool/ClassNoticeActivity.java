/*
 * Shows a paged list of notices, either for the school or for a class depending on the "isSchool"
 * intent extra, and lets some roles open a screen to write a new one. Pull-down and pull-up
 * gestures set loadMode and then call doNoticeList, which posts the page request; on success it
 * either replaces the shared JSONArray or appends to it. The inner ListAdapter reads that same
 * array to draw each row. loadMode must be set before doNoticeList is called, because the response
 * handler reads it only when the reply arrives. Tapping a row opens a web or plain detail screen
 * and marks that entry read in memory.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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

public class ClassNoticeActivity extends BaseActivity {

    /**
     * Decides what onSuccess does with the returned rows: refresh replaces the whole list, more
     * appends to it.
     */
    private static final int LOAD_MODE_REFRESH = 0;
    private static final int LOAD_MODE_MORE = 1;
    /**
     * Spinner shown before the first load and before a reload from onResume; both the failure and
     * success callbacks cancel it.
     */
    public ProgressDialog mpDialog = null;

    private ListView noticeListView = null;
    private ListAdapter adapter = null;

    /**
     * Single source of rows for the adapter, the click handler and the response handler; the index
     * of an entry is its list position.
     */
    private JSONArray array = new JSONArray();

    private TextView titleView = null;
    private boolean isSchool = false;
    /**
     * Set only in doNoticeList and cleared in both callbacks, so at most one list request is in
     * flight at a time.
     */
    private boolean isLoading = false;

    private PullToRefreshScrollView pullToRefreshScrollView = null;
    private int loadMode = LOAD_MODE_REFRESH;
    /**
     * Last page stored in array. Example: after page 1, a pull up asks for 2; if page 2 returns 5
     * rows this becomes 2 and the next pull asks for 3, but if it returns none it stays 1 and the
     * next pull asks for 2 again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens and lets the window resize if it
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_class_notice);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);

        titleView = (TextView) findViewById(R.id.title);

        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
        // BOTH turns on pull-down and pull-up; the labels below are set separately for each
        // direction.
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh),
                PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading),
                PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load),
                PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull header is closed at once rather than when the reply arrives, so no
                // indicator stays up while a pulled page loads.
                pullToRefreshScrollView.onRefreshComplete();
                // A pull while a page is on its way is dropped, so that page keeps its mode.
                if (isLoading)
                    return;
                loadMode = LOAD_MODE_REFRESH;
                doNoticeList(1);
            }
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                pullToRefreshScrollView.onRefreshComplete();
                if (isLoading)
                    return;
                loadMode = LOAD_MODE_MORE;

                // Asks for the page after the last stored one; page itself is advanced only in
                // onSuccess, once rows actually come back.
                doNoticeList(page + 1);
            }
        });

        isSchool = getIntent().getBooleanExtra("isSchool", false);

        // The create button shows only for role 4 on the school list, and for roles 4 or 8 on a
        // class list.
        if (isSchool) {
            titleView.setText(getString(R.string.kindergarten_notice));
            if (MyApplication.ROLE == 4) {
                findViewById(R.id.notice).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.notice).setVisibility(View.GONE);
            }
        }
        else {
            titleView.setText(R.string.class_notice);
            if (MyApplication.ROLE == 4
                    || MyApplication.ROLE == 8) {
                findViewById(R.id.notice).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.notice).setVisibility(View.GONE);
            }
        }

        noticeListView = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter(this);
        noticeListView.setAdapter(adapter);

        // Role 16, or role 8 on the school list, gets the plain empty message; every other role
        // gets the create prompt instead.
        TextView emptyView = new TextView(this);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(para);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(20);
        emptyView.setTextColor(getResources().getColor(R.color.light_grey));
        if (MyApplication.ROLE == 16 || (isSchool && MyApplication.ROLE == 8)) {
            emptyView.setText(getString(R.string.empty_notice_list));
        }
        else {
            emptyView.setText(getString(R.string.create_notice_list));
        }
        emptyView.setVisibility(View.GONE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Setting the height to the full screen height lets the centred text sit in the middle of
        // the screen inside the scroll view.
        emptyView.setHeight(dm.heightPixels);
        ((ViewGroup)noticeListView.getParent()).addView(emptyView);
        // setEmptyView only toggles visibility, so the view is added to the list's parent above so
        // that it is in the layout at all.
        noticeListView.setEmptyView(emptyView);
        findViewById(R.id.notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeCreateActivity.class);
                intent.putExtra("isModify", false);
                intent.putExtra("isSchool", isSchool);
                startActivity(intent);
            }
        });

        mpDialog.show();
        // loadMode still holds its initial refresh value here, so this first reply replaces the
        // array.
        doNoticeList(1);

        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position maps straight into array because getCount and getItemId in the
                    // adapter are based on the same indexes.
                    JSONObject detailObj = array.getJSONObject(position);
                    // The web detail screen is used only when url is present, non-empty and not
                    // the text "null" in any case; otherwise the plain detail screen opens.
                    if (detailObj.has("url") && detailObj.getString("url").length() > 0 && !(detailObj.getString("url").equalsIgnoreCase("null"))) {
                        Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeWebDetailActivity.class);
                        intent.putExtra("bid", detailObj.getInt("bid"));
                        intent.putExtra("isSchool", isSchool);
                        intent.putExtra("url", detailObj.getString("url"));
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(ClassNoticeActivity.this, ClassNoticeDetailActivity.class);
                        intent.putExtra("bid", detailObj.getInt("bid"));
                        intent.putExtra("isSchool", isSchool);
                        startActivity(intent);
                    }
                    // The read flag is set only in memory; the redraw in onResume then drops the
                    // unread dot and bold text for this row.
                    detailObj.put("read", true);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The argument shadows the page field and only goes into the request; a call made while
     * isLoading is true does nothing.
     */
    public void doNoticeList(int page){
        if (isLoading == false) {
            isLoading = true;
            RequestParams params = new RequestParams();
            params.put("token", MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            params.put("page", page);
            if (isSchool) {
                params.put("forSchool", 1);
            }
            else {
                params.put("forSchool", 0);
            }

            // allowModify is sent as true for roles 4 and 8, false for role 16, and left out for
            // any other role.
            if (MyApplication.ROLE == 4 || MyApplication.ROLE == 8) {
                params.put("allowModify", Boolean.valueOf(true));
            }
            else if (MyApplication.ROLE == 16) {
                params.put("allowModify", Boolean.valueOf(false));
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.NOTICE_LIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] headers, byte[] body, Throwable e) {
                    // On failure array and page are left unchanged; only the spinner and the
                    // loading flag are reset.
                    mpDialog.cancel();
                    isLoading = false;
                }

                @Override
                public void onSuccess(int stateCode, Header[] headers, byte[] body) {
                    // Only status 200 is parsed; any other success code goes straight to the
                    // cleanup below.
                    if (stateCode == 200) {
                        JSONObject obj = API.stringToJSONObject(new String(body));
                        try {
                            // When API.dueWithResponse returns false the server message is shown
                            // as a toast; when it returns true but message is not "success",
                            // nothing changes.
                            if (API.dueWithResponse(ClassNoticeActivity.this, obj)) {
                                if (obj.getString("message").equals("success")) {
                                    if (loadMode == LOAD_MODE_REFRESH) {
                                        // The array field is replaced with the new object; the
                                        // adapter reads the field on each call, so it picks up the
                                        // new list.
                                        array = obj.getJSONArray("data");
                                        ClassNoticeActivity.this.page = 1;
                                    }
                                    else {
                                        // 当读取更多时，判断新数据大于0条，然后加入到原列表中
                                        if (obj.getJSONArray("data").length() != 0) {
                                            ClassNoticeActivity.this.page++;
                                            for (int index = 0; index < obj.getJSONArray("data").length(); index++) {
                                                array.put(obj.getJSONArray("data").getJSONObject(index));
                                            }
                                        }
                                        else {
                                            ToastShow(getString(R.string.load_all_hint));
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Runs after every successful load, refresh or more.
                                    MyApplication.mDataSyncManager.reloadHintData();
                                }
                            }
                            else {
                                ToastShow(obj.getString("message"));
                            }
                        }
                        catch (Exception e) {
                            // Any exception, such as a missing "data" or "message" key, is only
                            // logged; the cleanup below sits outside the try, so the spinner and
                            // flag are still reset.
                            e.printStackTrace();
                        }
                    }

                    mpDialog.cancel();
                    isLoading = false;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through back, which just finishes the activity.
        back(null);
    }

    public void back(View v){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A static flag on MyApplication forces a page-1 refresh here. It is cleared as soon as
        // the request is started, not when the reply arrives.
        if (MyApplication.reloadNoticeList) {
            loadMode = LOAD_MODE_REFRESH;
            mpDialog.show();
            doNoticeList(1);
            MyApplication.reloadNoticeList = false;
        }
        else {
            // Redraws the rows so that read flags set by a tap show up on return.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row source backed directly by the activity's array field.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an index that array cannot supply; getView then skips filling the
            // row.
            Object object = null;
            try {
                object = array.get(position);
            }
            catch (JSONException e) {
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
            InnerItem inner;

            // Inflates and caches the row's child views once per recycled view, so later calls
            // only read them back from the tag.
            if (convertView == null) {
                inner = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_class_notice, null);
                inner.unreadImageView = (ImageView) convertView.findViewById(R.id.unread);
                inner.titleNameTextView = (TextView) convertView.findViewById(R.id.text_title);
                inner.timeNameTextView = (TextView) convertView.findViewById(R.id.text_time);
                inner.contentTextView = (TextView) convertView.findViewById(R.id.text_content);
                inner.lookTextView = (TextView) convertView.findViewById(R.id.text_look);
                inner.nameView = (TextView) convertView.findViewById(R.id.name);
                inner.readedView = (TextView) convertView.findViewById(R.id.readed);
                inner.totalCountTextView = (TextView) convertView.findViewById(R.id.total_count);
                inner.readCountTextView = (TextView) convertView.findViewById(R.id.read_count);

                convertView.setTag(inner);
            }
            else {
                inner = (InnerItem) convertView.getTag();
            }

            // Records the row position on the look view.
            inner.lookTextView.setTag(position);

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null) {
                try {
                    // A missing "read" key counts as unread: the dot is shown, title and content
                    // are bold, and the "readed" label is hidden.
                    inner.unreadImageView.setVisibility(
                            (obj.has("read") && obj.getBoolean("read")) ? View.GONE : View.VISIBLE);
                    inner.titleNameTextView.setText(obj.getString("title"));
                    inner.titleNameTextView.getPaint().setFakeBoldText(
                            !(obj.has("read") && obj.getBoolean("read")));

                    inner.nameView.setText(obj.getString("nickname"));
                    inner.contentTextView.setText(obj.getString("content"));
                    inner.contentTextView.getPaint().setFakeBoldText(
                            !(obj.has("read") && obj.getBoolean("read")));
                    // Keeps characters 5 to 15 of created; for a timestamp laid out as
                    // year-month-day hour:minute:second, that is month-day hour:minute.
                    inner.timeNameTextView.setText(obj.getString("created").substring(5, 16));

                    inner.readedView.setVisibility(
                            (obj.has("read") && obj.getBoolean("read")) ? View.VISIBLE : View.GONE);
                    // Read counts are shown only for roles other than 16. For example, studentRead
                    // 12 and studentTotal 30 give "12" and "/30" side by side; otherwise the empty
                    // text clears any value left in a recycled row.
                    inner.readCountTextView.setText(
                            (MyApplication.ROLE != 16 && obj.has("studentRead")) ? String.format("%d", obj.getInt("studentRead")) : "");
                    inner.totalCountTextView.setText(
                            (MyApplication.ROLE != 16 && obj.has("studentTotal")) ? String.format("/%d", obj.getInt("studentTotal")) : "");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holder for one row's child views, stored as the row view's tag.
         */
        public final class InnerItem {
            public ImageView unreadImageView;
            public TextView titleNameTextView;
            public TextView timeNameTextView;
            public TextView contentTextView;
            public TextView lookTextView;
            public TextView nameView;
            public TextView readedView;
            public TextView totalCountTextView;
            public TextView readCountTextView;
        }
    }

}
