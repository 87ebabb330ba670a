/*
 * Shows a list of classes passed in as a JSON string extra and, when one is tapped, makes it the
 * current class on the server and then opens a screen chosen by the "type" extra. onCreate parses
 * the extras into array, type and the title. ListAdapter renders each class row from array, adding
 * last-message text and badge counts read from MyApplication's database and sync managers. A tap
 * runs two chained requests: doChangeClass posts the chosen cid, and only on a "success" reply
 * calls doTeacherClassInformation. That second request stores the returned data in
 * MyApplication.currentClass before starting the target screen, while the shared mpDialog spins
 * during each request.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.BadgeView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************
 * 班级选择列表
 ************************************************/
public class ClassListActivity extends BaseActivity
{
    /**
     * Spinner shared by both requests. It is shown before each post and cancelled first thing in
     * both callbacks, and because it is non-cancelable it blocks the screen until a reply or a
     * failure arrives.
     */
    public ProgressDialog mpDialog = null;
    private ListView listView = null;
    /**
     * The adapter is an inner class, so it reads this activity's array and type fields directly
     * each time it binds a row.
     */
    private ListAdapter adapter = null;
    /**
     * Classes parsed from the "classArray" extra; each element is read as an object with "cid" and
     * "name". The null checks in the title and in getCount treat a null value as zero classes.
     */
    private JSONArray array = null;
    private TextView titleView = null;
    /**
     * Chooses both the row decoration in getView and the screen opened after switching class.
     * Values 1, 2, 3, 4 and 6 each have a branch; any other value, including the default 0 when
     * the extra is absent, shows a plain row and opens nothing.
     */
    private int type = 0;
    
    /**
     * 当activity第一次加载的时候被调用
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView (R.layout.activity_class_list);
        mpDialog = new ProgressDialog (this);
        mpDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage ("Loading");
        mpDialog.setIndeterminate (false);
        mpDialog.setCancelable (false);
        titleView = (TextView)findViewById(R.id.title);
        array = API.stringToJSONArray (getIntent().getStringExtra ("classArray"));
        String title = getIntent().getStringExtra ("title");
        // Shows the title followed by the class count, for example title "A" with three classes
        // gives "A(3)"; a null or empty title falls back to "我的班级", and a null array counts as 0.
        titleView.setText (String.format ("%s(%d)", title!=null&&title.length()>0?title:"我的班级", array!=null?array.length():0));
        type = getIntent().getIntExtra ("type", 0);
        listView = (ListView)findViewById (R.id.listView);
        adapter = new ListAdapter (this);
        listView.setAdapter (adapter);
        //设置表格为空时的样式
        TextView emptyTextView = new TextView (this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        emptyTextView.setLayoutParams (layoutParams);
        emptyTextView.setGravity (Gravity.CENTER);
        emptyTextView.setTextSize (20);
        emptyTextView.setTextColor (getResources().getColor (R.color.light_grey));
        emptyTextView.setText ("暂时还没有班级");
        emptyTextView.setVisibility (View.GONE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics (dm);
        emptyTextView.setHeight (dm.heightPixels);
        ((ViewGroup)listView.getParent()).addView (emptyTextView);
        listView.setEmptyView (emptyTextView);
        //设置表格点击事件监听
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            /**
             * 当列表项被点击的时候被调用
             */
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null when the position can't be read, so the null and "cid"
                // checks skip such rows instead of starting a request.
                JSONObject o = (JSONObject)adapter.getItem (position);
                if (o!=null&&o.has ("cid")) {
                    try {
                        // Starts the two-step switch; the destination screen opens only after both
                        // requests succeed.
                        doChangeClass (o.getInt ("cid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * 发送消息给服务器重新设置当前班级
     */
    public void doChangeClass (int nClassId)
    {
        // The request carries the session token and device id from MyApplication plus the chosen
        // cid. On any reply other than an HTTP 200 with a "success" message, the chain stops here
        // and this screen stays.
        RequestParams params = new RequestParams();
        params.put ("token", MyApplication.token);
        params.put ("deviceId", MyApplication.DEVICEID);
        params.put ("cid", nClassId);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post (API.ROOT_URL + API.CHANGE_CLASS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                // Cancelled before parsing so the spinner goes away even when the body can't be
                // parsed and the catch below swallows the error.
                mpDialog.cancel();
                // Any other status delivered to onSuccess is ignored, with no toast.
                if (statusCode==200) {
                    JSONObject object = API.stringToJSONObject (new String (responseBody));
                    try {
                        // dueWithResponse decides whether the reply is usable. The server's
                        // message is shown as a toast both when it returns false and when it
                        // passes but the message is not "success".
                        if (API.dueWithResponse (ClassListActivity.this, object)) {
                            if (object.getString ("message").equals ("success")) {
                                // The next request shows the dialog again, so the spinner
                                // reappears right after being cancelled above.
                                doTeacherClassInformation();
                            } else {
                                ToastShow (object.getString ("message"));
                            }
                        } else {
                            ToastShow (object.getString ("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * 获取当前班级资料
     */
    public void doTeacherClassInformation ()
    {
        // Posts only the token and device id, so the server answers for whichever class is current
        // for this session; that is why this runs only after doChangeClass has succeeded.
        RequestParams params = new RequestParams();
        params.put ("token", MyApplication.token);
        params.put ("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post (API.ROOT_URL + API.CLASS_INFORMATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                mpDialog.cancel();
                if (statusCode==200) {
                    JSONObject object = API.stringToJSONObject (new String (responseBody));
                    try {
                        if (API.dueWithResponse (ClassListActivity.this, object)) {
                            if (object.getString ("message").equals ("success")) {
                                // Stored before any screen is started, so the newly chosen class
                                // is already in MyApplication.currentClass when the destination
                                // activity opens.
                                MyApplication.currentClass = object.getJSONObject ("data");
                                // Type 1 opens the chat list with MESSAGE_TO_TYPE_PARENTS, type 3
                                // opens notices with isSchool set to false, and types 2, 4 and 6
                                // start their screens; any other type leaves this screen in place.
                                switch (type) {
                                case 1:
                                    //家长聊天
                                    Intent chatIntent = new Intent (ClassListActivity.this, MessageListActivity.class);
                                    chatIntent.putExtra ("messageToType", MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
                                    ClassListActivity.this.startActivity (chatIntent);
                                    break;
                                case 2:
                                    //班级相册
                                    Intent photoIntent = new Intent (ClassListActivity.this, ClassPhotoActivity.class);
                                    ClassListActivity.this.startActivity (photoIntent);
                                    break;
                                case 3:
                                    //班级通知
                                    Intent noticeIntent = new Intent (ClassListActivity.this, ClassNoticeActivity.class);
                                    noticeIntent.putExtra ("isSchool", false);
                                    ClassListActivity.this.startActivity (noticeIntent);
                                    break;
                                case 4:
                                    //课程表
                                    Intent lessonIntent = new Intent (ClassListActivity.this, LessonActivity.class);
                                    ClassListActivity.this.startActivity (lessonIntent);
                                    break;
                                case 6:
                                    //班级管理
                                    Intent memberIntent = null;
                                    // Any ROLE other than 16 opens TeacherClassManagerActivity;
                                    // only ROLE 16 opens ClassMemberActivity.
                                    if (MyApplication.ROLE!=16) {
                                        memberIntent = new Intent (ClassListActivity.this, TeacherClassManagerActivity.class);
                                    } else {
                                        memberIntent = new Intent (ClassListActivity.this, ClassMemberActivity.class);
                                    }
                                    ClassListActivity.this.startActivity (memberIntent);
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                ToastShow (object.getString ("message"));
                            }
                        } else {
                            ToastShow (object.getString ("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * 响应屏幕上的返回键
     */
    public void onBackPressed() {
        back (null);
    }
    
    /**
     * 点击返回
     */
    public void back (View v)
    {
        finish();
    }
    
    /**
     * 当Activity切换到前台时被调用
     */
    protected void onResume() {
        super.onResume();
        // getView reads message summaries and counts live from the managers, so redrawing on
        // resume shows changes made while another screen was on top.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 班级资料显示的适配器对象
     */
    public class ListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        /**
         * 构造函数
         */
        public ListAdapter (Context context) {
            mInflater = LayoutInflater.from (context);
        }
        
        /**
         * 一共有多少个数据需要显示到列表中
         */
        public int getCount() {
            // A null array counts as no rows, which also makes the empty view appear.
            return array!=null?array.length():0;
        }
        
        /**
         * 返回ID号是 position 的数据对象
         */
        public Object getItem (int position) {
            // Returns null instead of throwing when the element can't be read, and both callers
            // check for null before using the row.
            Object object = null;
            try {
                object = array.get (position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
        
        /**
         * 返回ID号是 position 的数据对象的ID值
         */
        public long getItemId (int position) {
            // The position stands in as the id; the click handler reads cid from getItem rather
            // than using this value.
            return position;
        }
        
        /**
         * 获取被渲染到屏幕上的一行的视图对象
         */
        public View getView (final int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled. A new row inflates the layout and caches its views in an
            // InnerItem stored as the tag, while a reused row takes that InnerItem back from the
            // tag, so the texts, icon and badge below are set again on each call.
            InnerItem item = null;
            if (convertView==null) {
                item = new InnerItem();
                convertView = mInflater.inflate (R.layout.adapter_class_item, null);
                //获取控件对象
                item.iconImageView = (ImageView)convertView.findViewById (R.id.icon);
                item.titleTextView = (TextView)convertView.findViewById (R.id.title);
                item.timeTextView = (TextView)convertView.findViewById (R.id.time);
                item.detailTextView = (TextView)convertView.findViewById (R.id.detail);
                // The badge is attached to the icon view and starts hidden; it is shown further
                // down only for a non-zero count.
                item.badgeView = new BadgeView (ClassListActivity.this, item.iconImageView);
                item.badgeView.setBadgePosition (2);
                item.badgeView.setBadgeBackgroundColor (Color.RED);
                item.badgeView.setTextColor (Color.WHITE);
                item.badgeView.setTextSize(14);
                item.badgeView.setBadgeMargin (5);
                item.badgeView.hide();
                convertView.setTag (item);
            } else {
                item = (InnerItem)convertView.getTag();
            }
            JSONObject o = (JSONObject)getItem (position);
            if (o!=null) {
                try {
                    item.titleTextView.setText (o.getString ("name"));
                    // The detail and time lines are visible only for chat type 1; every other type
                    // hides them.
                    item.detailTextView.setVisibility (type==1?View.VISIBLE:View.GONE);
                    item.timeTextView.setVisibility (type==1?View.VISIBLE:View.GONE);
                    // Each known type's branch adds exactly one counter from the sync manager, so
                    // hintNumber ends as that counter, or stays 0 for other types.
                    int hintNumber = 0;
                    switch (type) {
                    case 1:
                        item.iconImageView.setImageResource (R.drawable.chat_icon);
                        // Cleared first, for a class with no chat or no message yet.
                        item.detailTextView.setText ("");
                        item.timeTextView.setText ("");
                        // The last-message summary comes from the local database: first the
                        // parents chat for this cid, then that chat's newest message. A missing
                        // chat or message leaves the cleared text.
                        JSONObject chat = MyApplication.mDbManager.findChat (o.getInt ("cid"), MessageListActivity.MESSAGE_TO_TYPE_PARENTS);
                        if (chat!=null) {
                            JSONObject message = MyApplication.mDbManager.findLastMessage (chat.getInt ("id"));
                            if (message!=null) {
                                // 按消息的媒体类型显示最后一条消息的摘要
                                switch (message.getInt ("mediaType")) {
                                case 0:
                                    // An empty userFrom is shown as "我"; for example, userFrom ""
                                    // with content "hi" gives "我:hi". Types 1 to 3 show a sentence
                                    // naming the sender instead of the content, and other media
                                    // types leave the detail empty.
                                    item.detailTextView.setText (String.format ("%s:%s", message.getString ("userFrom").length()>0?message.getString ("userFrom"):"我", message.getString ("content")));
                                    break;
                                case 1:
                                    item.detailTextView.setText (String.format ("%s发了一张图片", message.getString ("userFrom").length()>0?message.getString ("userFrom"):"我"));
                                    break;
                                case 2:
                                    item.detailTextView.setText (String.format ("%s发了一段语音", message.getString ("userFrom").length()>0?message.getString ("userFrom"):"我"));
                                    break;
                                case 3:
                                    item.detailTextView.setText (String.format ("%s发了一段视频", message.getString ("userFrom").length()>0?message.getString ("userFrom"):"我"));
                                    break;
                                default:
                                    break;
                                }
                                // Keeps the eleven characters at indexes 5 through 15 of the
                                // stored time string.
                                item.timeTextView.setText (message.getString ("time").substring (5, 16));
                            }
                        }
                        // Uses the same MESSAGE_TO_TYPE_PARENTS key and cid as the chat lookup
                        // above, so the badge counts that same chat.
                        hintNumber += MyApplication.mDataSyncManager.getMessageHintNumber (MessageListActivity.MESSAGE_TO_TYPE_PARENTS, o.getInt ("cid"));
                        break;
                    case 2:
                        item.iconImageView.setImageResource (R.drawable.photo_icon);
                        item.detailTextView.setText ("");
                        item.timeTextView.setText ("");
                        hintNumber += MyApplication.mDataSyncManager.getClassHintNumber (1, o.getInt ("cid"));
                        break;
                    case 3:
                        item.iconImageView.setImageResource (R.drawable.notice_icon);
                        item.detailTextView.setText ("");
                        item.timeTextView.setText ("");
                        hintNumber += MyApplication.mDataSyncManager.getClassHintNumber (2, o.getInt ("cid"));
                        break;
                    case 4:
                        item.iconImageView.setImageResource (R.drawable.lesson_icon);
                        item.detailTextView.setText ("");
                        item.timeTextView.setText ("");
                        hintNumber += MyApplication.mDataSyncManager.getClassHintNumber (4, o.getInt ("cid"));
                        break;
                    case 6:
                        item.iconImageView.setImageResource (R.drawable.member_icon);
                        item.detailTextView.setText ("");
                        item.timeTextView.setText ("");
                        // Picks counter key 128 for any ROLE other than 16 and key 16 for ROLE 16,
                        // the same role split used to choose the destination in
                        // doTeacherClassInformation.
                        hintNumber += MyApplication.mDataSyncManager.getClassHintNumber (MyApplication.ROLE!=16?128:16, o.getInt ("cid"));
                        break;
                    default:
                        break;
                    }
                    // The else branch is needed because a recycled row may still be showing the
                    // badge from an earlier row.
                    if (hintNumber!=0) {
                        item.badgeView.show();
                        item.badgeView.setText (String.valueOf (hintNumber));
                    } else {
                        item.badgeView.hide();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
        
        /**
         * View holder kept in each row's tag, so findViewById runs once per inflated row rather
         * than on every bind.
         */
        public final class InnerItem
        {
            public ImageView iconImageView;
            public TextView titleTextView;
            public TextView detailTextView;
            public TextView timeTextView;
            public BadgeView badgeView;
        }
    }
}
