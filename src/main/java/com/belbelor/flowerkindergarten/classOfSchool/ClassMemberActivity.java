/*
 * Fetches the current class's members from the server as soon as the screen is created and shows
 * each one as an avatar and a name in a grid. Tapping a member opens GrowUpActivity for that
 * member's stid with isMyChild set to false. doMemberList replaces memberArray with the reply's
 * data, tells MemberListAdapter to redraw, and then asks the sync manager to reload its hint
 * counts. The adapter and the click listener both read memberArray directly, so they use the
 * latest successful reply.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************
 * 班级成员列表对象
 ***************************************************/
public class ClassMemberActivity extends BaseActivity
{
    /**
     * Spinner shown during doMemberList and cancelled in both callbacks; because it is
     * non-cancelable, it stays up until the request ends.
     */
    public ProgressDialog mpDialog = null;
    private GridView memberListView = null;
    private MemberListAdapter memberAdapter = null;
    /**
     * Starts as an empty array so the grid can be bound and draw zero cells before the server
     * replies. On success it is replaced, not appended to.
     */
    private JSONArray memberArray = new JSONArray();
    
    /**
     * 当activity第一次加载的时候被调用
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView (R.layout.activity_class_member);
        mpDialog = new ProgressDialog (this);
        mpDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage ("Loading");
        mpDialog.setIndeterminate (false);
        mpDialog.setCancelable (false);
        memberListView = (GridView)findViewById(R.id.member_grid);
        memberAdapter = new MemberListAdapter (this);
        memberListView.setAdapter (memberAdapter);
        //设置表格点击事件监听
        memberListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            /**
             * 当列表项被点击的时候被调用
             */
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent (ClassMemberActivity.this, GrowUpActivity.class);
                    intent.putExtra ("isMyChild", false);
                    // Reads the member straight from memberArray. A missing stid throws
                    // JSONException, which is caught, and the tap then does nothing.
                    intent.putExtra ("stid", memberArray.getJSONObject (position).getInt ("stid"));
                    startActivity (intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Called after the adapter is set, so the success callback always finds memberAdapter
        // ready to notify.
        doMemberList();
    }
    
    /**
     * 获取班级成员列表
     */
    public void doMemberList ()
    {
        // Sends only the session token and device id, so the server decides which class's members
        // to return.
        RequestParams params = new RequestParams();
        params.put ("token", MyApplication.token);
        params.put ("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post (API.ROOT_URL + API.MEMBER_LIST, params, new AsyncHttpResponseHandler() {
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
                        if (API.dueWithResponse (ClassMemberActivity.this, object)) {
                            if (object.getString ("message").equals ("success")) {
                                // Only a "success" message updates the grid and reloads hint
                                // counts. A reply that passes dueWithResponse with any other
                                // message is dropped silently, while one that fails it has its
                                // message shown as a toast.
                                memberArray = object.getJSONArray ("data");
                                memberAdapter.notifyDataSetChanged();
                                // Runs only after a successful load, so hint counts are reloaded
                                // once per successful member fetch.
                                MyApplication.mDataSyncManager.reloadHintData();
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
    }

    
    /**
     * 班级成员列表数据绑定器对象
     */
    private class MemberListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        /**
         * 成员列表数据绑定器构造函数
         */
        public MemberListAdapter (Context context) {
            mInflater = LayoutInflater.from (context);
        }
        
        /**
         * 一共有多少个数据需要显示到列表中
         */
        public int getCount() {
            // memberArray starts empty and is replaced only through getJSONArray, which throws
            // rather than returning null, so this length call has an array to read.
            return memberArray.length();
        }
        
        /**
         * 返回ID号是 position 的数据对象
         */
        public Object getItem (int position) {
            Object o = null;
            try {
                o = memberArray.get (position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
        
        /**
         * 返回ID号是 position 的数据对象的ID值
         */
        public long getItemId (int position) {
            return position;
        }
        
        /**
         * 获取被渲染到屏幕上的一行的视图对象
         */
        public View getView (int position, View convertView, ViewGroup parent)
        {
            // Reuses recycled cells through an InnerItem held in the tag. Both fields are set
            // again on every bind of a readable member, so a reused cell shows the current
            // member's data.
            InnerItem item = null;
            if (convertView==null) {
                item = new InnerItem();
                convertView = mInflater.inflate (R.layout.adapter_class_member, null);
                //获取控件对象
                item.icon = (SmartImageView)convertView.findViewById (R.id.icon);
                item.childNameTextView = (TextView)convertView.findViewById (R.id.child_text);
                convertView.setTag (item);
            } else {
                item = (InnerItem)convertView.getTag();
            }
            JSONObject o = (JSONObject)getItem (position);
            if (o!=null) {
                try {
                    // Loads the avatar URL into the SmartImageView, passing the default avatar for
                    // both fallback image arguments along with the login manager's mask image.
                    item.icon.setImageUrl (o.getString ("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
                    item.childNameTextView.setText (o.getString ("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
        
        /**
         * View holder stored in each cell's tag, so findViewById runs only when a cell is first
         * inflated.
         */
        public final class InnerItem
        {
            public SmartImageView icon;
            public TextView childNameTextView;
        }
    }
}
