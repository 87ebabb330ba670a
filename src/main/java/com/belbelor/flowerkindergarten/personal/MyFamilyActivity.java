/*
 * Shows the current user's family as a list. On creation the screen posts the session token and
 * device id to the family endpoint behind a spinner. It then merges the returned users and
 * students into one shared JSON array and refreshes the inner adapter, which builds every row from
 * that array. The same response decides whether the create button may open the family creation
 * screen in mode 2.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CreateFamilyActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFamilyActivity extends BaseActivity {
    private ListView listView = null;
    private ListAdapter adapter = null;
    private ProgressDialog mpDialog = null;

    /**
     * Merged rows, users first and then students; null until the first successful load, which
     * getCount treats as zero rows.
     */
    JSONArray array = null;
    /**
     * Starts true, so the create button works before any response arrives; only a successful
     * response with an "exts" block changes it.
     */
    private boolean allowBuildFamily=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_family);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the spinner while the request runs; both
        // response callbacks close it.
        mpDialog.setCancelable(false);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allowBuildFamily) {
                    Intent intent = new Intent(MyFamilyActivity.this, CreateFamilyActivity.class);
                    intent.putExtra("mode", 2);
                    startActivity(intent);
                }else
                    ToastShow("当前用户不能组建家庭");
            }
        });
        doGetFamily();
    }

    public void doGetFamily(){
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token",MyApplication.token);
        params.put("deviceId",MyApplication.DEVICEID);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_FAMILY, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 whose message is "success" changes the list; any other outcome just
                // closes the spinner and keeps the rows already shown.
                if (statusCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(responseBody));
                    if (obj != null) {
                        try {
                            if (obj.getString("message").equals("success")) {
                                getArray(obj.getJSONObject("data"));
                                adapter.notifyDataSetChanged();
                                // Read after the list is refreshed, so if "exts" or the flag is
                                // missing the JSONException skips only this step and the flag
                                // keeps its previous value.
                                allowBuildFamily=obj.getJSONObject("exts").getBoolean("allowBuildFamily");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Outside the checks, so the spinner closes on every success path, including bad
                // JSON and parse exceptions.
                mpDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
        });
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Replaces the shared array before parsing, so a response missing "students" or "users" leaves
     * the list empty rather than showing old rows. For example, 2 users and 1 student give 3 rows:
     * indices 0–1 are the users and index 2 is the student, whose "relation" is overwritten in
     * place with the child label.
     */
    public void getArray(JSONObject obj){
        array=new JSONArray();
        try {
            JSONArray students=obj.getJSONArray("students");
            JSONArray users=obj.getJSONArray("users");
            for(int i=0;i<users.length();i++){
                array.put(users.getJSONObject(i));
            }
            for(int i=0;i<students.length();i++){
                array.put(students.getJSONObject(i).put("relation",getString(R.string.child)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater; //可作用于得到一个layout下的View

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null array means no data has loaded yet, and the list shows nothing.
            return array == null ? 0 : array.length();
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            try {
                // An index outside the array throws JSONException, which is caught here, so null
                // is returned and getView leaves that row's views unchanged.
                object = array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InnerItem innerItem = null;
            // Inflates and caches the row's views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_my_child, null);
                innerItem.name = (TextView) convertView.findViewById(R.id.child_name);
                innerItem.title = (TextView) convertView.findViewById(R.id.title);
                innerItem.star = (TextView) convertView.findViewById(R.id.check);
                innerItem.icon = (SmartImageView) convertView.findViewById(R.id.image_line3_2);
                innerItem.go = (ImageView) convertView.findViewById(R.id.image_line3_3);
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }
            // The arrow image is hidden on every row, and the star view is never filled.
            innerItem.go.setVisibility(View.GONE);
            JSONObject object = (JSONObject) getItem(position);
            if (object != null) {
                try {
                    // A missing avatar passes an empty URL; the callback rounds the corners only
                    // when a bitmap actually loaded.
                    innerItem.icon.setImageUrl(object.has("avatar")?object.getString("avatar"):"",new ImageUrlAsyncTask.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(ImageView mImageView, Bitmap bitmap) {
                            if(bitmap!=null)
                                mImageView.setImageBitmap(API.ImageToRoundCorner(MyFamilyActivity.this, bitmap));
                        }
                    });
                    // Missing fields are set to empty text so that a recycled row does not keep
                    // the previous member's relation or name.
                    innerItem.title.setText(object.has("relation")?object.getString("relation"):"");
                    innerItem.name.setText(object.has("name")?object.getString("name"):"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        /**
         * Holds one row's views so that getView can skip repeated findViewById lookups.
         */
        public final class InnerItem {
            public TextView name, title, star;
            public SmartImageView icon;
            public ImageView go;
        }
    }
}
