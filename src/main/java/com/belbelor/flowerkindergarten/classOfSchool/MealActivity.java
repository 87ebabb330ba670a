/*
 * Shows and edits a kindergarten's weekly cookbook: five weekday tabs, each listing five meal
 * slots whose dishes carry a name and a photo. onCreate builds a placeholder week in mealObj.
 * loadData then replaces it with the server's active week, and getMealList fills mealArray with
 * per-slot dish catalogs. ListAdapter reads the selected day straight out of mealObj through
 * getSelectedDayObj, and every add, delete and photo upload changes those live JSON objects, so
 * saveMeal only has to post mealObj whole. Photo changes run album or camera, then a crop
 * activity, then postImage, linked by request codes 0, 1 and 2 in onActivityResult.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.view.SegmentedGroup;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MealActivity extends BaseActivity {
    /**
     * One spinner dialog shared by every network call. It is not cancelable, so the screen stays
     * blocked until a response handler cancels it.
     */
    private ProgressDialog mpDialog = null;

    /**
     * initMealObj sets this to today's position in the week. The segment listener only ever
     * assigns 0 to 4, the five weekday buttons.
     */
    private int selectedDayIndex = 0;              //0Monday ~6 Sunday

    /**
     * True only when MyApplication.ROLE equals 4. It gates the save, add, photo and delete buttons
     * and the unsaved-changes prompt on exit.
     */
    private boolean allowEdit = false;

    /**
     * Display names of the five meal slots, indexed like the adapter groups; used to title the
     * add-dish dialog.
     */
    private String[] mealTitle = null;

    /**
     * Week of menus keyed by "yyyy-MM-dd" dates. Each day object maps the slot keys "2", "4", "6",
     * "8" and "10" to objects that map a dish name to {"photo": url}.
     */
    private JSONObject mealObj = null;
    private ListAdapter mealAdapter = null;
    private SegmentedGroup mealSegment = null;
    private ExpandableListView mealList = null;

    /**
     * Camera output file, kept across the camera and crop round trip and deleted once a crop
     * result arrives.
     */
    private File picFile = null;
    /**
     * Group and child of the dish whose photo button was pressed. They are remembered so postImage
     * knows where to store the uploaded URL after the picker and crop activities return.
     */
    private int selectedGroupPosition = 0;
    private int selectedChildPosition = 0;

    /**
     * Per-slot dish catalogs from getMealList, with indexes 0 to 4 matching the adapter groups. A
     * null entry means the server sent no catalog for that slot.
     */
    private JSONObject[] mealArray = new JSONObject[5];
    /**
     * Set by any add, delete or photo change and cleared after a successful save.
     * backButtonClicked asks for confirmation while it is true.
     */
    private boolean isEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on entry and resizes the layout when it opens, so the list
        // stays reachable while typing a dish name.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_meal);

        mealTitle = new String[]{getString(R.string.breakfast), getString(R.string.brunch), getString(R.string.lunch),
                getString(R.string.afternoon_tea), getString(R.string.supper)};

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);

        // Must run before the buttons below are checked, since it sets selectedDayIndex to today's
        // position in the week.
        initMealObj();

        allowEdit = MyApplication.ROLE == 4;

        // INVISIBLE rather than GONE keeps the button's space in the layout for read-only users.
        findViewById(R.id.save).setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);

        mealSegment = (SegmentedGroup) findViewById(R.id.meal_day_segment);

        // On Saturday or Sunday selectedDayIndex is 5 or 6, so none of these five buttons starts
        // checked.
        RadioButton btnMonday = (RadioButton) mealSegment.findViewById(R.id.monday);
        btnMonday.setChecked(selectedDayIndex == 0);

        RadioButton btnTuesday = (RadioButton) mealSegment.findViewById(R.id.tuesday);
        btnTuesday.setChecked(selectedDayIndex == 1);

        RadioButton btnWednesday = (RadioButton) mealSegment.findViewById(R.id.wednesday);
        btnWednesday.setChecked(selectedDayIndex == 2);

        RadioButton btnThursday = (RadioButton) mealSegment.findViewById(R.id.thursday);
        btnThursday.setChecked(selectedDayIndex == 3);

        RadioButton btnFriday = (RadioButton) mealSegment.findViewById(R.id.friday);
        btnFriday.setChecked(selectedDayIndex == 4);

        // Registered after the initial setChecked calls, so those calls cannot fire it before
        // mealAdapter and mealList exist.
        mealSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.monday:
                        selectedDayIndex = 0;
                        break;
                    case R.id.tuesday:
                        selectedDayIndex = 1;
                        break;
                    case R.id.wednesday:
                        selectedDayIndex = 2;
                        break;
                    case R.id.thursday:
                        selectedDayIndex = 3;
                        break;
                    case R.id.friday:
                        selectedDayIndex = 4;
                        break;

                }
                // The adapter keeps no day of its own; getGroup re-reads the day from
                // selectedDayIndex, so a refresh shows the new tab. Groups are expanded again
                // because the list is kept fully open.
                mealAdapter.notifyDataSetChanged();
                for (int i = 0; i < mealAdapter.getGroupCount(); i++) {
                    mealList.expandGroup(i);
                }
            }

        });

        mealList = (ExpandableListView) findViewById(R.id.meal_list);
        mealAdapter = new ListAdapter(this);
        mealList.setAdapter(mealAdapter);
        // Consumes every group click, so the user cannot collapse groups.
        mealList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving asks for confirmation first; only the positive button sends the request.
                Dialog alertDialog = new AlertDialog.Builder(MealActivity.this).
                        setIcon(R.drawable.warning).
                        setTitle(getString(R.string.are_you_sure_save_meal)).
                        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                saveMeal();
                            }
                        }).
                        setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).
                        create();
                alertDialog.show();
            }
        });
        // Both requests run at the same time and share mpDialog, so whichever response arrives
        // first cancels it.
        getMealList();

        loadData();
    }

    /**
     * Fetches the cookbook list and replaces the placeholder week with the entry the server marks
     * active.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_KINDERGARTEN_COOKBOOK_LIST, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                mpDialog.cancel();
                // Any status other than 200 only closes the dialog.
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(MealActivity.this, retObj)) {
                            if (retObj.getString("message").equals("success")) {
                                // data is an array of weeks and exts.activeIndex picks one. For
                                // example, activeIndex 1 takes the second week, whose date keys
                                // then drive getSelectedDayObj.
                                int activeindex = retObj.getJSONObject("exts").getInt("activeIndex");
                                mealObj = retObj.getJSONArray("data").getJSONObject(activeindex);
                                mealAdapter.notifyDataSetChanged();
                                for (int i = 0; i < mealAdapter.getGroupCount(); i++) {
                                    mealList.expandGroup(i);
                                }
                                // Asks the shared sync manager to reload its hint data once the
                                // cookbook has loaded.
                                MyApplication.mDataSyncManager.reloadHintData();
                            }
                        } else {
                            // Only reached when API.dueWithResponse rejects the response; a
                            // non-success message on an accepted response shows nothing here.
                            ToastShow(retObj.getString("message"));
                        }

                    } catch (Exception e) {
                        // A parse error or missing field leaves the previous mealObj in place.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }

        });
    }

    /**
     * Returns the live day object inside mealObj whose date key falls on the weekday at
     * selectedDayIndex, or null when no key matches. Keys are scanned in mealObj's iteration order
     * and the first match ends the loop. For example, with selectedDayIndex 2, a key that parses
     * to a Wednesday returns that key's object. Callers that change the result change mealObj, and
     * so change what saveMeal sends.
     */
    private JSONObject getSelectedDayObj() {
        JSONObject result = null;
        Iterator<String> dayIterator = mealObj.keys();
        // Parsed with the default locale and time zone, so the weekday is that of the date as
        // written.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calender = Calendar.getInstance();
        while (dayIterator.hasNext()) {
            // keys that fail to parse are skipped
            try {
                String day = dayIterator.next();

                Date date = simpleDateFormat.parse(day);
                calender.setTime(date);

                // Each branch pairs one tab index with one Calendar weekday, from 0 with MONDAY up
                // to 6 with SUNDAY.
                if (selectedDayIndex == 0 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 1 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 2 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 3 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 4 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 5 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                } else if (selectedDayIndex == 6 && calender.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    if (mealObj.has(day)) {
                        result = mealObj.getJSONObject(day);

                    }
                    break;
                }
            } catch (ParseException | JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Builds a placeholder week of seven empty day objects, Monday to Sunday, so the adapter has
     * date keys to match before loadData answers. It also points selectedDayIndex at today.
     */
    private void initMealObj() {
        if (mealObj == null) {
            mealObj = new JSONObject();
            try {
                Calendar currentDate = Calendar.getInstance();
                int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
                // Steps back to this week's Monday. Calendar counts SUNDAY as 1 and MONDAY as 2,
                // so a Wednesday (4) goes back 2 days and a Sunday goes back 6.
                currentDate.add(Calendar.DATE, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - 2));

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String today = simpleDateFormat.format(new Date());
                for (int i = 0; i < 7; i++) {
                    String dateString = simpleDateFormat.format(currentDate.getTime());
                    // Today's date string matches exactly one of the seven days, so
                    // selectedDayIndex ends as today's offset from Monday, for example 2 on a
                    // Wednesday.
                    if (dateString.equalsIgnoreCase(today)) {
                        selectedDayIndex = i;
                    }
                    mealObj.put(dateString, new JSONObject());
                    currentDate.add(Calendar.DATE, 1);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same unsaved-changes check as the on-screen
        // back button.
        backButtonClicked(null);
    }

    /**
     * Finishes at once unless the user can edit and has unsaved changes; in that case a dialog
     * must confirm discarding them.
     */
    public void backButtonClicked(View v) {
        if (allowEdit && isEdited) {
            Dialog alertDialog = new AlertDialog.Builder(this).
                    setIcon(R.drawable.warning).
                    setTitle(getString(R.string.are_you_sure_exit_edit)).
                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).
                    setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).
                    create();
            alertDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Posts the whole mealObj as the "cookbooks" parameter, so every day goes out, including days
     * left empty. Nothing is sent while mealObj is null.
     */
    public void saveMeal() {
        if (mealObj != null) {
            RequestParams params = new RequestParams();
            params.put("token", MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            params.put("cookbooks", mealObj);
            mpDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.MODIFT_OR_SAVE_KINDERGARTEN_COOKBOOK_LIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                    mpDialog.cancel();
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(responseBody));
                        try {
                            if (API.dueWithResponse(MealActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    // finish only schedules the close, so the lines after it still
                                    // run: the edit flag is cleared and a usage event tagged with
                                    // the school id and "CLASS_MEAL" is logged.
                                    finish();
                                    isEdited = false;
                                    if (MyApplication.currentSchool != null) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("scid", MyApplication.currentSchool.getString("scid"));
                                        map.put("type", "CLASS_MEAL");
                                        MobclickAgent.onEvent(MealActivity.this, "SCHOOL_EVENT_COUNT", map);
                                    }
                                }else {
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

                @Override
                public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mpDialog.cancel();
                }

            });
        }
    }
    /**
     * Loads the per-slot dish catalogs offered in the add-dish dialog.
     */
    public void getMealList() {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.MEAL_LIST, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(MealActivity.this, retObj)) {
                            if (retObj.getString("message").equals("success")) {
                                // Catalog slots use the same keys as the day objects, from "2" for
                                // group 0 up to "10" for group 4.
                                mealArray[0] = retObj.getJSONObject("data").has("2")?retObj.getJSONObject("data").getJSONObject("2"):null;
                                mealArray[1] = retObj.getJSONObject("data").has("4")?retObj.getJSONObject("data").getJSONObject("4"):null;
                                mealArray[2] = retObj.getJSONObject("data").has("6")?retObj.getJSONObject("data").getJSONObject("6"):null;
                                mealArray[3] = retObj.getJSONObject("data").has("8")?retObj.getJSONObject("data").getJSONObject("8"):null;
                                mealArray[4] = retObj.getJSONObject("data").has("10")?retObj.getJSONObject("data").getJSONObject("10"):null;
                            }
                        } else {
                            ToastShow(retObj.getString("message"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }

        });
    }
    /**
     * Request code 0 is the album picker and 1 the camera, both taken from the source dialog's
     * item index; 2 is the crop activity started by photoCrop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The album result is judged only by whether data is present, not by resultCode.
        if (requestCode == 0) {
            if (data != null) {
                // Turns the picker's URI into one the crop activity can open; null means it could
                // not be resolved.
                Uri uri = GetPathFromUri.formatUri(this, data.getData());

                if (uri != null) {
                    photoCrop(uri);
                } else {
                    Toast.makeText(this, getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // The camera wrote to picFile on external storage, so cropping needs the card mounted.
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                photoCrop(Uri.fromFile(picFile));
            } else {
                Toast.makeText(this, getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {

            if (data != null) {
                // The crop returns the cropped image as a Bitmap extra because photoCrop asked for
                // return-data.
                if (data.getParcelableExtra("data") != null) {
                    Bitmap bitmap = data.getParcelableExtra("data");

                    // A timestamped name under the app's Images folder gives each upload a fresh
                    // file; postImage deletes it after a successful upload.
                    File newImage = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + System.currentTimeMillis() + ".jpg");

                    API.initFileAndDir(newImage);
                    // A null result means the compressed file was not written, so nothing is
                    // uploaded.
                    if (API.compressImageToFile(bitmap, newImage) != null) {
                        postImage(newImage);
                    }
                }
            }
            // Removes the camera's temporary file after any crop result, whether or not an image
            // came back.
            try {
                if (picFile != null) {
                    if (picFile.exists()) {
                        picFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the system crop activity with a 19:12 frame scaled to 380 by 240 pixels, each side
     * 20 times its ratio term. It asks for the result as bitmap data under request code 2.
     */
    protected void photoCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 19);
        intent.putExtra("aspectY", 12);
        intent.putExtra("outputX", 380);
        intent.putExtra("outputY", 240);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 2);
    }

    /**
     * Uploads one JPEG and stores the returned URL as the photo of the dish at
     * selectedGroupPosition and selectedChildPosition.
     */
    public void postImage(final File file) {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("tag", "");
        params.put("action", "8");
        try {

            // If the file cannot be opened, the request still goes out, without an image part.
            params.put("images[0]", file, "image/jpeg");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        // Timeout in milliseconds, about 2.8 hours, so slow uploads are not cut off.
        client.setTimeout(10000000);
        client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] headers, byte[] responseBody) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(MealActivity.this, retObj)) {
                            if (retObj.getString("message").equals("success")) {
                                JSONObject dataObj = retObj.getJSONObject("data");

                                // The data object holds one entry per uploaded image; only the
                                // first entry is read, matching the single images[0] part sent.
                                Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());

                                Iterator<Map.Entry<String, Object>> entries = mapobj.entrySet().iterator();
                                Map.Entry<String, Object> entry = entries.next();
                                // getChild wraps the live dish object under "value", so putting
                                // the photo URL there writes straight into mealObj.
                                String url = API.stringToJSONObject(entry.getValue().toString()).getString("url");

                                ((JSONObject) mealAdapter.getChild(selectedGroupPosition, selectedChildPosition)).getJSONObject("value").put("photo", url);
                                mealAdapter.notifyDataSetChanged();
                                for (int i = 0; i < mealAdapter.getGroupCount(); i++) {
                                    mealList.expandGroup(i);
                                }
                                // The cropped file is deleted only after success; on failure it
                                // stays on storage.
                                file.delete();
                                isEdited = true;
                            }
                        } else {
                            ToastShow(retObj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
        });
    }


    /**
     * Expandable list over the selected day: five fixed groups, one per meal slot, each with one
     * child per dish in that slot. It holds no data of its own and reads mealObj on every call, so
     * notifyDataSetChanged is the only refresh needed after edits.
     */
    public class ListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            // Always five meal slots, even when the day has no entry for some of them.
            return 5;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            JSONObject mealDetail = (JSONObject) getGroup(groupPosition);

            // A missing slot shows zero dishes.
            return mealDetail != null ? mealDetail.length() : 0;
        }

        /**
         * Group positions 0 to 4 map to slot keys "2", "4", "6", "8" and "10"; a missing day or
         * slot returns null.
         */
        @Override
        public Object getGroup(int groupPosition) {
            JSONObject mealDetail = null;
            if (mealObj != null) {
                // Rescans mealObj's date keys on each call, so the result follows
                // selectedDayIndex.
                JSONObject mealDayObj = getSelectedDayObj();
                try {
                    switch (groupPosition) {
                        case 0:
                            mealDetail = ((mealDayObj != null) && mealDayObj.has("2")) ? mealDayObj.getJSONObject("2") : null;
                            break;
                        case 1:
                            mealDetail = ((mealDayObj != null) && mealDayObj.has("4")) ? mealDayObj.getJSONObject("4") : null;
                            break;
                        case 2:
                            mealDetail = ((mealDayObj != null) && mealDayObj.has("6")) ? mealDayObj.getJSONObject("6") : null;
                            break;
                        case 3:
                            mealDetail = ((mealDayObj != null) && mealDayObj.has("8")) ? mealDayObj.getJSONObject("8") : null;
                            break;
                        case 4:
                            mealDetail = ((mealDayObj != null) && mealDayObj.has("10")) ? mealDayObj.getJSONObject("10") : null;
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
            return mealDetail;
        }

        /**
         * Returns a new wrapper {"name": dishName, "value": dishObject} for the dish at
         * childPosition in key order. An out-of-range position yields an empty object.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            JSONObject mealChildObj = new JSONObject();
            JSONObject mealDetail = (JSONObject) getGroup(groupPosition);

            if (mealDetail != null) {
                try {
                    Iterator<String> stringIterator = mealDetail.keys();

                    // The position is the index in the key iteration order, so child 2 is the
                    // third key the iterator returns.
                    int index = 0;
                    while (stringIterator.hasNext()) {
                        String key = stringIterator.next();
                        if (index == childPosition) {
                            JSONObject value = mealDetail.getJSONObject(key);

                            mealChildObj.put("name", key);
                            // value is the dish object itself, so edits made through the wrapper's
                            // "value" reach mealObj.
                            mealChildObj.put("value", value);
                            break;
                        }
                        index++;
                    }
                } catch (Exception ignored) {
                }
            }
            return mealChildObj;
        }

        /**
         * Constant ids go with hasStableIds returning false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Builds a group header with the slot title and, for editors, an add button. The button
         * opens a dialog listing that slot's catalog dishes plus a final free-text entry.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final InnerGroup viewGroup;
            // A new header view gets its listener once and a recycled one keeps it, so the
            // listener reads the group from the button tag set below instead of capturing
            // groupPosition.
            if (convertView == null) {
                viewGroup = new InnerGroup();
                convertView = mInflater.inflate(R.layout.adapter_meal_group, null);
                viewGroup.title = (TextView) convertView.findViewById(R.id.title);
                viewGroup.add = (ImageButton) convertView.findViewById(R.id.add);
                viewGroup.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = Integer.parseInt(v.getTag().toString());
                        try {
                            final JSONObject selectedMealArray = mealArray[position];
                            // One item per catalog dish plus one for manual input; a catalog of 3
                            // dishes gives 4 items, and index 3 opens the text dialog.
                            CharSequence[] items = new CharSequence[(selectedMealArray != null ? selectedMealArray.length() : 0) + 1];
                            if(selectedMealArray != null) {
                                Iterator<String> keyIterator = selectedMealArray.keys();
                                int itemIndex = 0;
                                while (keyIterator.hasNext()) {
                                    String key = keyIterator.next();
                                    items[itemIndex] = key;
                                    itemIndex ++;
                                }
                            }
                            // The last item is always the manual-entry choice, also when the
                            // catalog is null.
                            items[items.length -1] = getResources().getString(R.string.meal_edit_input);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MealActivity.this);
                            builder.setTitle(String.format(getString(R.string.modify),mealTitle[position]));
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        JSONObject selectedMealArray = mealArray[position];
                                        int mealLength = (selectedMealArray != null? selectedMealArray.length():0);
                                        // Indexes below the catalog size name a catalog dish. The
                                        // dish is found by walking the catalog's keys to the same
                                        // position used to fill the item list.
                                        if(which < mealLength) {
                                            Iterator<String> keyIterator = selectedMealArray.keys();
                                            String key = "";
                                            int i = 0;
                                            while (keyIterator.hasNext()) {
                                                key = keyIterator.next();
                                                if (i == which) {
                                                    break;
                                                }
                                                i++;
                                            }
                                            JSONObject value = selectedMealArray.getJSONObject(key);
                                            // This local shadows the mealObj field; it holds the
                                            // dish wrapper passed to addMealToPosition.
                                            JSONObject mealObj = new JSONObject();
                                            mealObj.put("name", key);
                                            mealObj.put("value", value);
                                            addMealToPosition(position, mealObj);
                                            isEdited = true;
                                        } else {
                                            // Free-text entry: the typed name becomes a new dish
                                            // with an empty photo.
                                            View view = LayoutInflater.from(MealActivity.this).inflate(R.layout.dialog_edit_one, null);
                                            EditText titleEditText = (EditText) view.findViewById(R.id.edit_one);
                                            titleEditText.setHint(R.string.meal_edit_hint);
                                            AlertDialog myDialog = new AlertDialog.Builder(MealActivity.this).setTitle(getString(R.string.modify_cookbook)).setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The EditText is fetched from the dialog window so
                                                    // the keyboard it opened can be hidden before
                                                    // dismissing.
                                                    EditText titleEditText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                    dialog.dismiss();
                                                }
                                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    EditText titleEditText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edit_one);
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                    try {
                                                        JSONObject mealObj = new JSONObject();
                                                        mealObj.put("name", titleEditText.getText().toString());
                                                        JSONObject value = new JSONObject();
                                                        value.put("photo", "");
                                                        mealObj.put("value", value);
                                                        addMealToPosition(position, mealObj);
                                                        isEdited = true;
                                                    } catch (JSONException ignored) {

                                                    }
                                                }
                                            }).create();
                                            // Clearing these window flags and requesting a visible
                                            // soft input lets the EditText take focus and show the
                                            // keyboard as soon as the dialog opens.
                                            myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                            myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                            myDialog.show();
                                        }

                                    } catch (JSONException ignored) {
                                    }
                                }
                            });

                            Dialog dlg = builder.create();
                            // Tapping outside or pressing back closes the list without changes.
                            dlg.setCanceledOnTouchOutside(true);
                            dlg.setCancelable(true);
                            dlg.show();
                        } catch (Exception ignored) {
                        }
                    }
                });


                convertView.setTag(viewGroup);
            } else
                viewGroup = (InnerGroup) convertView.getTag();


            switch (groupPosition) {
                case 0:
                    viewGroup.title.setText(R.string.breakfast);
                    break;
                case 1:
                    viewGroup.title.setText(R.string.brunch);
                    break;
                case 2:
                    viewGroup.title.setText(R.string.lunch);
                    break;
                case 3:
                    viewGroup.title.setText(R.string.afternoon_tea);
                    break;
                case 4:
                    viewGroup.title.setText(R.string.supper);
                    break;
            }


            // Read-only users see the header without the add button, and INVISIBLE keeps the row
            // layout unchanged.
            viewGroup.add.setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);

            // Rebound on every call because a recycled header may have belonged to another group.
            viewGroup.add.setTag(groupPosition);

            return convertView;
        }

        /**
         * Builds a dish row with the photo and name and, for editors, photo and delete buttons
         * whose tags encode the row position.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final InnerItem viewItem;
            if (convertView == null) {
                viewItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_meal_item, null);
                viewItem.mealImage = (SmartImageView) convertView.findViewById(R.id.mealImage);
                viewItem.imageButton = (ImageButton) convertView.findViewById(R.id.imageButton);

                viewItem.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tag packs group and child as group * 100000 + child, so 200003
                        // decodes to group 2, child 3. This holds while a slot has fewer than
                        // 100000 dishes.
                        selectedGroupPosition = Integer.parseInt(v.getTag().toString()) / 100000;
                        selectedChildPosition = Integer.parseInt(v.getTag().toString()) % 100000;

                        try {
                            // The item index doubles as the request code: 0 is the album and 1 the
                            // camera, as onActivityResult expects.
                            CharSequence[] items = {getResources().getString(R.string.album), getResources().getString(R.string.camera)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(MealActivity.this);
                            builder.setTitle(R.string.source);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        innerIntent.setType("image/*");
                                        startActivityForResult(Intent.createChooser(innerIntent, ""), which);
                                    } else {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes to this fixed file name, reused for
                                        // each capture; onActivityResult then crops it from
                                        // picFile.
                                        picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/" + "new_avatar.jpg");
                                        API.initFileAndDir(picFile);
                                        Uri uri = Uri.fromFile(picFile);

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        startActivityForResult(intent, which);
                                    }
                                }
                            });

                            builder.create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewItem.title = (TextView) convertView.findViewById(R.id.title);
                viewItem.delete = (ImageButton) convertView.findViewById(R.id.delete);

                viewItem.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same tag encoding as the photo button.
                        int groupPosition = Integer.parseInt(v.getTag().toString()) / 100000;
                        int childPosition = Integer.parseInt(v.getTag().toString()) % 100000;

                        try {
                            JSONObject mealDetail = (JSONObject) getGroup(groupPosition);
                            if (mealDetail != null) {
                                // The dish name is the key in the slot object, so removing it
                                // deletes the dish from mealObj.
                                JSONObject mealChildObj = (JSONObject) getChild(groupPosition, childPosition);
                                if (mealChildObj != null && mealChildObj.has("name") && mealChildObj.getString("name").length() > 0) {
                                    String key = mealChildObj.getString("name");
                                    mealDetail.remove(key);

                                    ListAdapter.this.notifyDataSetChanged();
                                    for (int i = 0; i < ListAdapter.this.getGroupCount(); i++) {
                                        mealList.expandGroup(i);
                                    }
                                }
                            }
                            // Marked as edited whenever no exception occurs, also when nothing was
                            // removed.
                            isEdited = true;
                        } catch (Exception ignored) {
                        }
                    }
                });
                convertView.setTag(viewItem);
            } else
                viewItem = (InnerItem) convertView.getTag();


            try {
                JSONObject mealChildObj = (JSONObject) getChild(groupPosition, childPosition);

                // Tags are rebound on every bind since recycled rows may have shown another dish.
                viewItem.imageButton.setTag(groupPosition * 100000 + childPosition);

                viewItem.imageButton.setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);

                viewItem.delete.setVisibility(allowEdit ? View.VISIBLE : View.INVISIBLE);

                viewItem.delete.setTag(groupPosition * 100000 + childPosition);

                viewItem.title.setText(mealChildObj.has("name") ? mealChildObj.getString("name") : "");
                // The empty wrapper from an out-of-range getChild gives a blank name and an empty
                // image URL.
                viewItem.mealImage.setImageUrl(mealChildObj.has("value") ? mealChildObj.getJSONObject("value").getString("photo") : "");
            } catch (JSONException ignored) {
            }
            return convertView;
        }

        /**
         * Rows are not selectable; all interaction goes through their buttons.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * View holder for a dish row, stored in the row's tag.
         */
        public final class InnerItem {
            public SmartImageView mealImage;
            public ImageButton imageButton;
            public TextView title;
            public ImageButton delete;
        }

        /**
         * View holder for a slot header, stored in the header's tag.
         */
        public final class InnerGroup {
            public TextView title;
            public ImageButton add;
        }

        /**
         * Adds or replaces a dish in slot position 0 to 4 of the selected day. The wrapper must
         * hold "name" and "value", and a dish with the same name is overwritten, since
         * JSONObject.put replaces an existing key.
         */
        public void addMealToPosition(int position, JSONObject mealObj) {
            // The parameter shadows the field, hence the qualified MealActivity.this.mealObj for
            // the week.
            if (MealActivity.this.mealObj != null && mealObj != null && mealObj.length() > 0) {
                try {
                    JSONObject mealDetail = (JSONObject) getGroup(position);
                    // A slot the day lacks is created and attached under its key, "2" for position
                    // 0 up to "10", so the following put lands inside mealObj.
                    if (mealDetail == null) {
                        mealDetail = new JSONObject();
                        JSONObject mealDayObj = getSelectedDayObj();
                        try {
                            switch (position) {
                                case 0:
                                    mealDayObj.put("2", mealDetail);
                                    break;
                                case 1:
                                    mealDayObj.put("4", mealDetail);
                                    break;
                                case 2:
                                    mealDayObj.put("6", mealDetail);
                                    break;
                                case 3:
                                    mealDayObj.put("8", mealDetail);
                                    break;
                                case 4:
                                    mealDayObj.put("10", mealDetail);
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    mealDetail.put(mealObj.getString("name"), mealObj.getJSONObject("value"));

                    // Refreshes and expands every group again, since the list keeps every slot
                    // open.
                    this.notifyDataSetChanged();
                    for (int i = 0; i < this.getGroupCount(); i++) {
                        mealList.expandGroup(i);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
