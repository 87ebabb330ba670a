/*
 * Lets a teacher manage a class through two tabs: an expandable member list, where each group is
 * one child and its parents are the rows, and a list of join applications that can be approved or
 * rejected. onCreate wires up the tabs and starts both loads. Each do* method posts to an API
 * endpoint and shows the shared progress dialog; on a 200 response that API.dueWithResponse
 * accepts, it stores the returned data array or starts follow-up reloads. The two inner adapters
 * read memberArray and applyArray straight from the activity, so a load only has to replace the
 * array and call notifyDataSetChanged. showMember records which tab is visible and decides which
 * adapter a load refreshes.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.SegmentedGroup;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherClassManagerActivity extends BaseActivity {
    /**
     * One spinner dialog shared by every request. It is made non-cancellable in onCreate, so only
     * the response callbacks close it.
     */
    public ProgressDialog mpDialog = null;
    private ExpandableListView memberListView = null;
    private MemberListAdapter memberAdapter = null;
    private ListView applyListView = null;
    private ApplyListAdapter applyAdapter = null;
    /**
     * Starts as an empty array so both adapters report zero rows until the first response replaces
     * it. The adapters still null-check it.
     */
    private JSONArray memberArray = new JSONArray();
    private JSONArray applyArray = new JSONArray();
    private SegmentedGroup segmentedGroup = null;
    private RadioButton memberRadioButton = null;
    private RadioButton applyRadioButton = null;
    /**
     * True while the member tab is visible. After a load, only the visible tab's adapter is
     * refreshed; the radio click handlers notify again on switching, so the hidden list catches up
     * when it is shown.
     */
    private boolean showMember = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Keeps the keyboard hidden on entry and lets the window resize if the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_class_manager_teacher);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        // Being non-cancellable, the dialog stays up until a success or failure callback calls
        // cancel.
        mpDialog.setCancelable(false);

        segmentedGroup = (SegmentedGroup) findViewById(R.id.class_member_segment);
        memberListView = (ExpandableListView) findViewById(R.id.memberlistView);
        applyListView = (ListView) findViewById(R.id.applylistView);
        memberRadioButton = (RadioButton) findViewById(R.id.member_radio);
        applyRadioButton = (RadioButton) findViewById(R.id.apply_radio);

        segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);
        memberAdapter = new MemberListAdapter(this);
        applyAdapter = new ApplyListAdapter(this);
        memberListView.setAdapter(memberAdapter);
        applyListView.setAdapter(applyAdapter);
        // Switching to members notifies the adapter again, because memberArray may have been
        // replaced while this list was hidden.
        memberRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMember = true;
                memberListView.setVisibility(View.VISIBLE);
                applyListView.setVisibility(View.GONE);
                memberAdapter.notifyDataSetChanged();
                // ExpandableListView shows groups collapsed, and every visible row of
                // MemberListAdapter is a child row, so each group must be expanded for the members
                // to appear.
                for (int i = 0; i < memberAdapter.getGroupCount(); i++) {
                    memberListView.expandGroup(i);
                }
            }
        });
        applyRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMember = false;
                memberListView.setVisibility(View.GONE);
                applyListView.setVisibility(View.VISIBLE);
                applyAdapter.notifyDataSetChanged();
            }
        });
        // The member tab is shown first. doGetApplyList may switch to the apply tab once it finds
        // an application with status 1.
        memberListView.setVisibility(View.VISIBLE);
        applyListView.setVisibility(View.GONE);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInviteMember();
            }
        });

        // Both requests start at once and share mpDialog, so the spinner is closed by whichever
        // response arrives first.
        doMemberList();
        doGetApplyList();

    }

    /**
     * Uses ACTION_CALL, which places the call directly instead of opening the dialer; on Android
     * this needs the CALL_PHONE permission. A null number does nothing.
     */
    public void callPhone(String phoneNum) {
        if (phoneNum != null) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + phoneNum));
            startActivity(intent);
        }
    }

    /**
     * Loads the class members with needParents set to 1. Each returned member object is read by
     * MemberListAdapter for avatar, name and stid, plus a parents array whose entries become the
     * child rows.
     */
    public void doMemberList() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("needParents", 1);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.MEMBER_LIST, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                            Throwable arg3) {
                        mpDialog.cancel();
                    }

                    @Override
                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                        mpDialog.cancel();
                        // Only status 200 is handled; any other success code leaves the lists
                        // unchanged.
                        if (stateCode == 200) {
                            // The body is decoded with the platform default charset before it is
                            // parsed.
                            JSONObject obj = API.stringToJSONObject(new String(
                                    data));
                            try {
                                // The data is used only when API.dueWithResponse returns true;
                                // otherwise the server message is shown as a toast. A true result
                                // whose message is not success changes nothing and shows nothing.
                                if (API.dueWithResponse(
                                        TeacherClassManagerActivity.this, obj)) {
                                    if (obj.getString("message")
                                            .equals("success")) {
                                        // Replacing the reference is enough, because the adapter
                                        // reads memberArray on every call.
                                        memberArray = obj.getJSONArray("data");
                                        // When the apply tab is visible, the refresh is skipped. A
                                        // later click on the member radio notifies the adapter and
                                        // expands the groups.
                                        if (showMember) {
                                            memberAdapter
                                                    .notifyDataSetChanged();
                                            for (int i = 0; i < memberAdapter
                                                    .getGroupCount(); i++) {
                                                memberListView.expandGroup(i);
                                            }
                                        }
                                    }

                                } else {
                                    ToastShow(obj.getString("message"));
                                }
                            } catch (Exception e) {
                                // Errors such as a missing message or data key are only printed,
                                // and the array keeps its previous value.
                                e.printStackTrace();
                            }
                        }

                    }
                });
    }

    /**
     * Loads the join applications into applyArray. ApplyListAdapter reads cgid, status, name and
     * created from each item.
     */
    public void doGetApplyList() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_CLASS_APPLY, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                            Throwable arg3) {
                        mpDialog.cancel();
                    }

                    @Override
                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                        mpDialog.cancel();
                        if (stateCode == 200) {
                            JSONObject obj = API.stringToJSONObject(new String(
                                    data));
                            try {
                                if (API.dueWithResponse(
                                        TeacherClassManagerActivity.this, obj)) {
                                    if (obj.getString("message")
                                            .equals("success")) {
                                        applyArray = obj.getJSONArray("data");
                                        // Switch to the apply tab if any application is still pending
                                        for (int i = 0; i < applyArray
                                                .length(); i++) {
                                            // The loop stops at the first item with status 1.
                                            // Example: statuses [2, 1, 3] switch tabs at index 1.
                                            // If no item has status 1, the current tab is left as
                                            // it is.
                                            if (applyArray.getJSONObject(i)
                                                    .getInt("status") == 1) {
                                                applyRadioButton
                                                        .setChecked(true);
                                                showMember = false;
                                                memberListView
                                                        .setVisibility(View.GONE);
                                                applyListView
                                                        .setVisibility(View.VISIBLE);
                                                break;
                                            }
                                        }
                                        // Covers both a tab switch just made and the apply tab
                                        // already being visible. If the member tab stays visible,
                                        // the apply list is refreshed later by the apply radio
                                        // click.
                                        if (!showMember) {
                                            applyAdapter.notifyDataSetChanged();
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
     * Approves the application identified by cgid. On success it reloads both the apply and member
     * lists and calls MyApplication.mDataSyncManager.reloadHintData.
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
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                    Throwable arg3) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(
                                TeacherClassManagerActivity.this, obj)) {
                            // Unlike the two list loads, this call also shows a non-success
                            // message as a toast.
                            if (obj.getString("message").equals("success")) {
                                // The two reloads are separate requests that both show and cancel
                                // the same mpDialog.
                                doGetApplyList();
                                doMemberList();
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

        });
    }

    /**
     * Rejects the application identified by cgid. On success only the apply list is reloaded, then
     * reloadHintData is called; the member list is not requested again.
     */
    public void doReject(int cgid) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cgid", cgid);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.REJECT_APPLY,
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                            Throwable arg3) {
                        mpDialog.cancel();
                    }

                    @Override
                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                        mpDialog.cancel();
                        if (stateCode == 200) {
                            JSONObject obj = API.stringToJSONObject(new String(
                                    data));
                            try {
                                if (API.dueWithResponse(
                                        TeacherClassManagerActivity.this, obj)) {
                                    if (obj.getString("message").equals(
                                            "success")) {
                                        doGetApplyList();
                                        MyApplication.mDataSyncManager
                                                .reloadHintData();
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
     * Removes the child identified by stid from the class. It is called from the confirmation
     * dialog in MemberListAdapter, and on success only the member list is reloaded.
     */
    public void doExitClass(int stid) {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("stid", stid);

        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.EXIT_CLASS,
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                            Throwable arg3) {
                        mpDialog.cancel();
                    }

                    @Override
                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                        mpDialog.cancel();
                        if (stateCode == 200) {
                            JSONObject obj = API.stringToJSONObject(new String(
                                    data));
                            try {
                                if (API.dueWithResponse(
                                        TeacherClassManagerActivity.this, obj)) {
                                    if (obj.getString("message").equals(
                                            "success")) {
                                        doMemberList();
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
     * Fetches the invitation share content with no request parameters and hands its title, url and
     * content to API.showShare.
     */
    public void doInviteMember() {
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.SHARE_MESSAGE, null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                    Throwable arg3) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(
                                TeacherClassManagerActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // The share text sits at data.teacher_to_parent.weixin. If any
                                // level, or the title, url or content key, is missing,
                                // getJSONObject or getString throws; the catch below only prints
                                // it, so no share opens.
                                JSONObject shareObj = obj
                                        .getJSONObject("data")
                                        .getJSONObject("teacher_to_parent")
                                        .getJSONObject("weixin");
                                API.showShare(
                                        TeacherClassManagerActivity.this,
                                        shareObj.getString("title"),
                                        shareObj.getString("url"),
                                        shareObj.getString("content"));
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

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Ignores its View argument, which lets onBackPressed call it with null.
     */
    public void back(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adapts applyArray to rows of R.layout.adapter_apply. The approve and reject buttons appear
     * only for items whose status is 1.
     */
    private class ApplyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ApplyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return applyArray == null ? 0 : applyArray.length();
        }

        @Override
        public Object getItem(int position) {
            // JSONArray.get throws for an index outside the array. The exception is printed and
            // null is returned, which getView checks for.
            Object obj = null;
            try {
                obj = applyArray.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A holder is kept in the row's tag. The button listeners are created once per inflated
         * row and read the position from the button's tag, which is rewritten on every bind, so a
         * recycled row acts on the item it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem = null;
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_apply, null);
                innerItem.address = (TextView) convertView
                        .findViewById(R.id.address);
                innerItem.title = (TextView) convertView
                        .findViewById(R.id.title);
                innerItem.status= (TextView) convertView.findViewById(R.id.status);
                innerItem.request = (Button) convertView
                        .findViewById(R.id.request);
                innerItem.reject = (Button) convertView.findViewById(R.id.reject);
                innerItem.buttonLayout= (LinearLayout) convertView.findViewById(R.id.button_layout);
                innerItem.request.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag is the Integer position set during binding; toString and valueOf
                        // turn it back into an int.
                        int index = Integer.valueOf(v.getTag().toString());
                        JSONObject o = (JSONObject) getItem(index);
                        try {
                            doPass(o.getInt("cgid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                innerItem.reject.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int index = Integer.valueOf(v.getTag().toString());
                        JSONObject o = (JSONObject) getItem(index);
                        try {
                            doReject(o.getInt("cgid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }
            JSONObject o = (JSONObject) getItem(position);
            // The tags are set before the null check, so even a row whose item could not be read
            // carries its current position.
            innerItem.request.setTag(position);
            innerItem.reject.setTag(position);
            if (o != null) {
                try {
                    // Status 1 shows the buttons, 2 shows the passed label, and any other value
                    // shows the rejected label.
                    if (o.getInt("status") == 1) {
                        innerItem.buttonLayout.setVisibility(View.VISIBLE);
                        innerItem.status.setVisibility(View.GONE);
                    }else if(o.getInt("status")==2){
                        innerItem.buttonLayout.setVisibility(View.GONE);
                        innerItem.status.setVisibility(View.VISIBLE);
                        innerItem.status.setText(R.string.passed);
                    }else{
                        innerItem.buttonLayout.setVisibility(View.GONE);
                        innerItem.status.setVisibility(View.VISIBLE);
                        innerItem.status.setText(R.string.rejected);
                    }
                    innerItem.title.setText(o.getString("name"));
                    // The view named address shows the created field of the item.
                    innerItem.address.setText(o.getString("created"));
                } catch (JSONException e) {
                    // A missing key stops binding partway, so the row can keep text from the item
                    // it showed last.
                    e.printStackTrace();
                }

            }
            return convertView;
        }

        /**
         * Holds the row's views so findViewById runs only when a row is first inflated.
         */
        public final class InnerItem {
            public TextView title;
            public TextView status;
            public Button request;
            public Button reject;
            public TextView address;
            public LinearLayout buttonLayout;
        }
    }
    
    /**
     * Adapts memberArray as one group per child object and one child row per entry in that child's
     * parents array. The group views are empty separators, and the child rows carry all the
     * content.
     */
    private class MemberListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public MemberListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return memberArray != null ? memberArray.length() : 0;
        }

        /**
         * Returns at least 1, so a child without parents still gets one row showing its avatar and
         * name. Example: a parents array of length 3 gives 3, an empty one gives 1, and a missing
         * parents key throws, which keeps the initial 1.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 1;
            try {
                count = (memberArray != null && memberArray
                        .getJSONObject(groupPosition).getJSONArray("parents")
                        .length() > 0) ? memberArray.getJSONObject(
                        groupPosition).getJSONArray("parents").length() : 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object obj = null;
            try {
                obj = memberArray != null ? memberArray
                        .getJSONObject(groupPosition) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Returns null when the index is out of range or the parents key is missing, for example
         * childPosition 0 of an empty parents array. getChildView then hides the detail layout for
         * that row.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object obj = null;
            try {
                obj = memberArray != null ? memberArray
                        .getJSONObject(groupPosition).getJSONArray("parents")
                        .getJSONObject(childPosition) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Only the child position is returned, so ids repeat across groups. hasStableIds returns
         * false, so the ids are not declared stable.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Each group header is R.layout.adapter_empty, with its line hidden for the first group so
         * the line shows only above later groups.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_empty, null);
            }
            convertView.findViewById(R.id.line).setVisibility(
                    (groupPosition == 0) ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        /**
         * The first row of each group shows the child's avatar and name. Each row shows one
         * parent's name, relation and phone, and the separator line is hidden on the group's last
         * row.
         */
        @Override
        public View getChildView(final int groupPosition,
                final int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            InnerItem innerItem = null;
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(
                        R.layout.adapter_class_member_teacher, null);
                innerItem.iconLayout = (LinearLayout) convertView
                        .findViewById(R.id.icon_layout);
                // Long-pressing the avatar area asks for confirmation and then calls doExitClass
                // with the child's stid. The tag holds only the group position, because the
                // removal applies to the whole child, not to one parent.
                innerItem.iconLayout
                        .setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                int position = Integer.parseInt(v.getTag()
                                        .toString());
                                // getGroup returns the child entry of memberArray, which supplies
                                // stid for removal and name for the dialog title.
                                final JSONObject childObj = (JSONObject) getGroup(position);

                                if (childObj != null) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                            TeacherClassManagerActivity.this)
                                            .setIcon(R.drawable.warning)
                                            .setPositiveButton(
                                                    getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();
                                                            try {
                                                                doExitClass(childObj
                                                                        .getInt("stid"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    })
                                            .setNegativeButton(
                                                    getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create();
                                    try {
                                        // The title is the delete_member_hint string formatted
                                        // with the child's name. If the name key is missing, the
                                        // dialog is never shown.
                                        alertDialog.setTitle(String.format(
                                                getString(R.string.delete_member_hint),
                                                childObj.getString("name")));
                                        alertDialog.show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Returning false leaves the long press unconsumed.
                                return false;
                            }
                        });
                innerItem.headImage = (SmartImageView) convertView
                        .findViewById(R.id.icon);

                innerItem.childNameTextView = (TextView) convertView
                        .findViewById(R.id.child_text);
                innerItem.detailLayout = (LinearLayout) convertView
                        .findViewById(R.id.detail_layout);
                innerItem.memberNameTextView = (TextView) convertView
                        .findViewById(R.id.member_name);
                innerItem.memberNicknameTextView = (TextView) convertView
                        .findViewById(R.id.member_nickname);
                innerItem.memberPhoneTextView = (TextView) convertView
                        .findViewById(R.id.member_phone);
                innerItem.line = (TextView) convertView.findViewById(R.id.line);
                innerItem.call = (ImageButton) convertView
                        .findViewById(R.id.call);
                // Decodes both positions from the tag and dials that parent's mobile. Any failure,
                // including a missing mobile key, is silently ignored.
                innerItem.call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int tag = Integer.parseInt(v.getTag().toString());
                            // Example: tag 200003 gives group 2 and child 3. This decoding holds
                            // only while child positions stay below 100000.
                            int groupPosition = tag / 100000;
                            int childPosition = tag % 100000;
                            final JSONObject obj = (JSONObject) getChild(
                                    groupPosition, childPosition);
                            if (obj != null) {
                                callPhone(obj.getString("mobile"));
                            }

                        } catch (Exception e) {

                        }
                    }
                });
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }

            // Any JSONException ends binding silently, so a recycled row missing a key may keep
            // values from the item it showed before.
            try {
                // Tag encodes group and child position as group * 100000 + child
                innerItem.call.setTag(String.format("%d", groupPosition
                        * 100000 + childPosition));
                // The long-press listener reads this group position to find the child to remove.
                innerItem.iconLayout.setTag(String.format("%d", groupPosition));
                // Only row 0 of each group shows the avatar area. Later rows keep its space
                // because INVISIBLE still takes up layout room, while GONE removes the child's
                // name from the layout entirely.
                innerItem.iconLayout
                        .setVisibility((childPosition == 0) ? View.VISIBLE
                                : View.INVISIBLE);
                innerItem.childNameTextView
                        .setVisibility((childPosition == 0) ? View.VISIBLE
                                : View.GONE);

                final JSONObject childObj = (JSONObject) getGroup(groupPosition);

                if (childObj != null) {
                    innerItem.headImage.setImageUrl(childObj
                            .getString("avatar"),
                            R.drawable.avatar_default, R.drawable.avatar_default,
                            MyApplication.mLoginManager.getAvatarMaskImage());
                    innerItem.childNameTextView.setText(childObj
                            .getString("name"));
                    final JSONObject obj = (JSONObject) getChild(groupPosition,
                            childPosition);

                    // When a child has no parents, its single row keeps the detail area's space
                    // but shows nothing in it.
                    innerItem.detailLayout.setVisibility((obj != null) ? View.VISIBLE
                            : View.INVISIBLE);
                    // Example: with 3 parents, rows 0 and 1 show the line and row 2 hides it; with
                    // no parents, the single row 0 hides it.
                    innerItem.line
                            .setVisibility((childPosition == getChildrenCount(groupPosition) - 1) ? View.GONE
                                    : View.VISIBLE);
                    if (obj != null) {
                        innerItem.memberNameTextView.setText(obj
                                .getString("name"));
                        // Shows the child's name followed by the parent's title in parentheses,
                        // for example "(name title)".
                        innerItem.memberNicknameTextView.setText(String
                                .format("(%s %s)", childObj.getString("name"),
                                        obj.getString("title")));
                        innerItem.memberPhoneTextView.setText(obj
                                .getString("mobile"));

                    }
                }

            } catch (JSONException e) {

            }
            return convertView;
        }

        /**
         * Rows are not selectable as list items; the call button and the long press are handled by
         * the row's own views.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Caches a child row's views in the row tag so recycled rows skip the findViewById
         * lookups.
         */
        public final class InnerItem {
            public LinearLayout iconLayout;
            public SmartImageView headImage;
            public TextView childNameTextView;
            public LinearLayout detailLayout;
            public TextView memberNameTextView;
            public TextView memberNicknameTextView;
            public TextView memberPhoneTextView;
            public ImageButton call;
            public TextView line;
        }
    }
}
