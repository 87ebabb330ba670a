/*
 * Lets a user create a class or rename an existing one, and edit which teachers belong to it,
 * through a three-group expandable list: class name, grade, and teachers. The mode intent extra
 * picks the save path: 0 sends everything through doCreateClass, while 1 renames through
 * doChangeClass and, if the teacher list was edited, follows with doChangeTeachers. On start,
 * doGetClassTeacherList loads the class's teachers and then chains doGetKindergartenTeacherList
 * and doGradeList, so the grade picker and the teacher picker only have data once that chain has
 * finished. Teachers are added from the phone's contacts, from a manual name-and-phone dialog, or
 * from the kindergarten teacher list; an unknown mobile is first created on the server, then
 * looked up again and added. Every request shares one progress dialog and the state fields
 * declared below.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields that the inner adapter reads directly, so every change to
 * them is followed by adapter.notifyDataSetChanged() and by re-expanding the three groups. User
 * messages go through ToastShow, which is inherited.
 */
public class ClassEditActivity extends BaseActivity {

    /**
     * One spinner is shared by all requests. Each handler cancels it on both success and failure,
     * and a chained request shows it again, so during the startup chain it is shown and hidden
     * once per request.
     */
    public ProgressDialog mpDialog = null;
    private ExpandableListView classInfoListView = null;
    /**
     * The adapter is built once in onCreate and reads myTeacherArray, className and gradeName
     * directly rather than holding its own copies.
     */
    private ListAdapter adapter = null;
    /**
     * This comes from the intent and is 0 when the extra is absent. It is sent as cid by the
     * rename and teacher-update calls and as cids[] by the class-teacher lookup.
     */
    private int classId = 0;
    /**
     * The name dialog edits this value locally; it reaches the server only when the user saves.
     */
    private String className = "";
    /**
     * This is set only by the grade picker, which opens only in mode 0, and is sent only by
     * doCreateClass as cgid. In mode 1 it stays 0 and is never sent.
     */
    private int gradeId = 0;
    /**
     * This comes from the intent or from the grade picker. It is only displayed and checked for
     * emptiness before a create; the server receives gradeId instead.
     */
    private String gradeName = "";
    /**
     * This holds every kindergarten teacher from the key "8" of the teacher-list response. It is
     * the source for lookup by mobile, for the teacher picker and for search, and it stays empty
     * until doGetKindergartenTeacherList succeeds.
     */
    private JSONArray allTeacherArray = new JSONArray();
    /**
     * These are the teachers assigned to the class and are shown as the rows of group 2. Their uid
     * values are sent when saving. Search, add and delete each replace or change this array.
     */
    private JSONArray myTeacherArray = new JSONArray();
    /**
     * This holds the grade objects from doGradeList; the picker reads the cgName and cgid fields
     * of each entry.
     */
    private JSONArray gradeArray = new JSONArray();
    /**
     * Mode 0 creates a class and mode 1 renames one. Any other value, including the default -1,
     * makes the save click do nothing.
     */
    private int mode = -1;
    /**
     * Adding or deleting a teacher sets this flag. In mode 1 it decides whether doChangeClass
     * follows up with doChangeTeachers.
     */
    private boolean teacherChanged = false;
    /**
     * This text is placed into the search field of each group header every time the header is
     * bound.
     */
    private String searchtext  = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden, and the window resizes when the keyboard appears, so the
        // list is not covered while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_class_edit);
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        // A non-cancelable spinner blocks the screen until the running request's handler cancels
        // it.
        mpDialog.setCancelable(false);
        
        // This value is read once here; it decides both the save path and whether the grade row
        // opens a picker.
        mode = getIntent().getIntExtra("mode", -1);
        classId = getIntent().getIntExtra("classId", 0);
        // Null extras become empty strings, so the later length checks cannot throw.
        className = getIntent().getStringExtra("className") != null ? getIntent().getStringExtra("className") : "";
        gradeName = getIntent().getStringExtra("gradeName") != null ? getIntent().getStringExtra("gradeName") : "";

        classInfoListView = (ExpandableListView)findViewById(R.id.expandableListView);
        adapter = new ListAdapter(this);
        classInfoListView.setAdapter(adapter);
        // The view with the notice id acts as the save button; what it does depends on the value
        // of mode.
        findViewById(R.id.notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (mode == 0) {
                    
                    // A create needs both a name and a grade. The grade name can come from the
                    // intent or from the picker, but gradeId is set only by the picker.
                    if (className != null && gradeName != null && className.length() != 0 && gradeName.length() != 0) {
                        doCreateClass();
                    }
                    else
                        ToastShow(getString(R.string.please_write_grade_and_class_name));
                }
                else if (mode == 1) {
                    
                    // A rename checks only the class name, because doChangeClass does not send the
                    // grade.
                    if (className != null && className.length() != 0)
                        doChangeClass();
                    else
                        ToastShow(getString(R.string.please_class_name));
                }
            }
        });
        // Group clicks are consumed by returning true, so the user can never collapse a group.
        // Expansion is controlled from code through expandGroup.
        classInfoListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            
            @Override
            public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id) {

                return true;
            }
        });
        classInfoListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {

                // The single row of group 0 opens an edit dialog filled with the current name.
                if (groupPosition == 0) {

                    final View dialogView = LayoutInflater.from(ClassEditActivity.this).inflate(R.layout.dialog_edit_one, null);
                    final EditText content = (EditText)dialogView.findViewById(R.id.edit_one);
                    content.setHint(getString(R.string.please_class_name));
                    content.setText(className);
                    AlertDialog myDialog = new AlertDialog.Builder(ClassEditActivity.this).setTitle(R.string.class_name).setView(dialogView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog ad = (AlertDialog)dialog;
                            // The keyboard is hidden explicitly before dismissing, because this
                            // dialog's soft-input mode forced it visible when it opened.
                            EditText titleEditText = (EditText)ad.getWindow().findViewById(R.id.edit_one);
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog ad = (AlertDialog)dialog;
                            EditText contentEditText = (EditText)ad.getWindow().findViewById(R.id.edit_one);
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // Confirming changes only the local name and redraws the row. Nothing
                            // is sent until the save click.
                            className = contentEditText.getText().toString();
                            adapter.notifyDataSetChanged();
                        }
                    }).create();
                    // An AlertDialog built with a custom view does not take the soft keyboard by
                    // default. Clearing these two flags lets its EditText take input, and the next
                    // line opens the keyboard when the dialog appears.
                    myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
                    myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    myDialog.show();
                }
                else if (groupPosition == 1) {
                    
                    // The grade can only be chosen while creating a class. In mode 1 a click on
                    // the grade row falls through with no action.
                    if (mode == 0) {
                        
                        // Labels are built in gradeArray order, so the chosen index maps straight
                        // back into it. For example, gradeArray
                        // [{cgid:3,cgName:"Small"},{cgid:4,cgName:"Middle"}] gives groups
                        // ["Small","Middle"], and picking index 1 sets gradeId 4. An entry without
                        // cgName leaves a null label.
                        final String[] groups = new String[gradeArray.length()];
                        for(int i = 0; i < gradeArray.length(); i++) {
                            
                            try {
                                groups[i] = gradeArray.getJSONObject(i).getString("cgName");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Index 0 is only pre-checked in the list; gradeId and gradeName change
                        // only when the user taps an item. If doGradeList has not filled
                        // gradeArray yet, the list is empty.
                        AlertDialog myDialog = new AlertDialog.Builder(ClassEditActivity.this).setTitle(R.string.please_choose).setSingleChoiceItems(groups, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    gradeId = gradeArray.getJSONObject(which).getInt("cgid");
                                    gradeName = gradeArray.getJSONObject(which).getString("cgName");
                                    adapter.notifyDataSetChanged();
                                    // Groups are expanded again after every data refresh so that
                                    // all rows stay visible.
                                    classInfoListView.expandGroup(0);
                                    classInfoListView.expandGroup(1);
                                    classInfoListView.expandGroup(2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
                        myDialog.show();
                    }
                }
                // Returning false leaves the list's default child-click handling in place after
                // the dialog has opened.
                return false;
            }
        });
        // This starts the load chain: class teachers, then kindergarten teachers, then grades.
        doGetClassTeacherList();
    }
    
    /**
     * Asks for confirmation before leaving; confirming discards every unsaved edit. The View
     * parameter matches the signature Android needs for a layout onClick handler.
     */
    public void back(View view) {

        Dialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.warning).setTitle(getString(R.string.are_you_sure_exit_edit)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Registers a new teacher from a name and mobile. On a fresh create it reloads the
     * kindergarten list, looks the teacher up by mobile, and adds the result to the class. If obj
     * has no mobile, getString throws before the spinner or the request, so nothing is sent.
     */
    public void doCreateTeacher(final JSONObject obj) {
        
        String mobile;
        try {
            mobile = obj.getString("mobile");
            mpDialog.show();
            RequestParams params = new RequestParams();
            params.put("token",MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            params.put("mobile", obj.getString("mobile"));
            params.put("name", obj.getString("name"));
            // Role 8 is the same key that doGetKindergartenTeacherList reads the teacher array
            // from.
            params.put("role", 8);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.CREATE_TEACHER, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                    mpDialog.cancel();
                }
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                    mpDialog.cancel();
                    // Only status 200 is parsed; any other success code just closes the spinner.
                    if(stateCode == 200){
                        JSONObject object = API.stringToJSONObject(new String(responseBody));
                        try {
                            // If dueWithResponse rejects the response, only the server message is
                            // shown.
                            if (API.dueWithResponse(ClassEditActivity.this, object)) {
                                String message = object.getString("message");
                                if (message.equals("success")) {
                                    JSONObject dataObject = object.getJSONObject("data");
                                    // When the server reports an existing record through the exist
                                    // flag, only a toast appears and the class's teacher list is
                                    // not changed.
                                    if (dataObject.has("exist") && dataObject.getBoolean("exist")) {
                                        
                                        ToastShow(getString(R.string.teacher_hired));
                                    }
                                    else {
                            
                                        ToastShow(getString(R.string.create_success));
                                        // reload the teacher list, then add the newly created teacher to the class
                                        doGetKindergartenTeacherList(new TeacherLoadListener() {
                                            
                                            @Override
                                            public void loadComplete() {

                                                JSONObject teacherObj = getTeacherByMobile(mobile);
                                                if (teacherObj != null) {
                                                    
                                                    addTeacherToClass(teacherObj);
                                                }
                                            }
                                        });
                                        // This flag is raised as soon as the create succeeds,
                                        // without waiting for the reload above.
                                        MyApplication.reloadTeacherList = true;
                                    }
                                } 
                                else {
                                    ToastShow(object.getString("message"));
                                }
                            }
                            else {
                                ToastShow(object.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the class with the chosen grade id, the name, and the uid of every teacher now in
     * myTeacherArray. On success it closes the screen and raises the reload flags.
     */
    public void doCreateClass() {

        try {
        
            // All uids are collected first, so an entry without uid throws here, before the
            // spinner or the request.
            ArrayList<Integer> uidsList = new ArrayList<Integer>();
            for (int i = 0; i < myTeacherArray.length(); i++) {
                
                uidsList.add(myTeacherArray.getJSONObject(i).getInt("uid"));
            }
            RequestParams params = new RequestParams();
            params.put("token",MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            params.put("cgid", gradeId);
            params.put("name", className);
            for (int i = 0; i < uidsList.size(); i++) {
               // Uids are sent as indexed keys. Uids 5 and 9 become uids[0]=5 and uids[1]=9. An
               // empty teacher list sends no uids keys at all.
               params.put(String.format("uids[%d]", i), uidsList.get(i));
            }
            mpDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.CREATE_CLASS_FOR_KINDERGARTEN, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                    mpDialog.cancel();
                }
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                    mpDialog.cancel();
                    if(stateCode == 200){
                        JSONObject object = API.stringToJSONObject(new String(responseBody));
                        try {
                            if (API.dueWithResponse(ClassEditActivity.this, object)) {
                                String message = object.getString("message");
                                if (message.equals("success")) {
                                    // The screen closes first and the flags are set after; the
                                    // flags are plain static fields, so the order has no effect on
                                    // them.
                                    finish();
                                    MyApplication.reloadClassList = true;
                                    MyApplication.reloadClassInfo = true;
                                } else {
                                    ToastShow(object.getString("message"));
                                }
                            }
                            else {
                                ToastShow(object.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the class's teacher set on the server with the uids in myTeacherArray, keyed by
     * classId. Only doChangeClass calls it, after a successful rename and only when teacherChanged
     * is set.
     */
    public void doChangeTeachers() {

        try {
        
            ArrayList<String> uidsList = new ArrayList<String>();
            for (int i = 0; i < myTeacherArray.length(); i++) {
                
                // Here the uid is read as text, while doCreateClass reads it as an int.
                // JSONObject.getString converts a numeric value to its string form.
                uidsList.add(myTeacherArray.getJSONObject(i).getString("uid"));
            }
            RequestParams params = new RequestParams();
            params.put("token",MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            params.put("cid", classId);
            for (int i = 0; i < uidsList.size(); i++) {
               params.put(String.format("uids[%d]", i), uidsList.get(i));
            }
            mpDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.AUTH_TEACHERS_INFORMATION, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                    mpDialog.cancel();
                }
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                    mpDialog.cancel();
                    if(stateCode == 200){
                        JSONObject object = API.stringToJSONObject(new String(responseBody));
                        try {
                            if (API.dueWithResponse(ClassEditActivity.this, object)) {
                                String message = object.getString("message");
                                if (message.equals("success")) {
                                    ToastShow(getString(R.string.modify_success));
                                    // The screen closes only on success. On any error message it
                                    // stays open, so the user keeps the edits.
                                    finish();
                                } else {
                                    ToastShow(object.getString("message"));
                                }
                            }
                            else {
                                ToastShow(object.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the class. On success it raises both reload flags and then either finishes or, if
     * teachers were edited, hands over to doChangeTeachers. The two calls run one after the other,
     * so a failed rename never sends the teacher update.
     */
    public void doChangeClass() {
        
        RequestParams params = new RequestParams();
        params.put("token",MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cid", classId);
        params.put("name", className);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.MODIFY_KINDERGARTEN_CLASS_INFORMATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                mpDialog.cancel();
                if(stateCode == 200){
                    JSONObject object = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(ClassEditActivity.this, object)) {
                            String message = object.getString("message");
                            if (message.equals("success")) {
                                MyApplication.reloadClassList = true;
                                MyApplication.reloadClassInfo = true;
                                // addTeacherToClass and the delete confirmation both set this
                                // flag; in mode 1 no other step sends the teacher list.
                                if (teacherChanged) {
                                    doChangeTeachers();
                                }
                                else {
                                    finish();
                                }
                            } else {
                                ToastShow(object.getString("message"));
                            }
                        }
                        else {
                            ToastShow(object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the teachers of this one class by sending its id as the single cids[] entry. On
     * success it fills myTeacherArray, expands the groups, and continues the startup chain.
     */
    public void doGetClassTeacherList() {
        
        RequestParams params = new RequestParams();
        params.put("token",MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("cids[]", classId);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.CLASS_TEACHER_LIST, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                mpDialog.cancel();
                if(stateCode == 200){
                    JSONObject object = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(ClassEditActivity.this, object)) {
                            String message = object.getString("message");
                            if (message.equals("success")) {
                                
                                // the data object holds one entry keyed by the class id
                                JSONObject dataObject = object.getJSONObject("data");
                                Map<String, Object> mapobj = API.getMapForJson(dataObject.toString());
                                Iterator<Map.Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                // Only the first entry of the data map is used. If data is empty,
                                // next() throws NoSuchElementException, the catch below absorbs
                                // it, and the chain stops before the kindergarten list and the
                                // grades are loaded.
                                Map.Entry<String, Object> entry = iterator.next();
                                myTeacherArray = API.stringToJSONArray(entry.getValue().toString());
                                adapter.notifyDataSetChanged();
                                classInfoListView.expandGroup(0);
                                classInfoListView.expandGroup(1);
                                classInfoListView.expandGroup(2);
                                // The chain continues only from a successful class response. If
                                // this request fails, allTeacherArray stays empty and the third
                                // add option shows an error.
                                doGetKindergartenTeacherList(null);
                            }
                        }
                        else {
                            ToastShow(object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads all kindergarten teachers into allTeacherArray from the data key "8". A response
     * without that key leaves the previous array in place. After onSuccess has handled the
     * response, whatever its status, it calls the listener and then doGradeList. onFailure calls
     * neither.
     */
    public void doGetKindergartenTeacherList(final TeacherLoadListener listener) {

        RequestParams params = new RequestParams();
        params.put("token",MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.KINDERGARTEN_TEACHER_DIRECTOR, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                mpDialog.cancel();
                if(stateCode == 200){
                    JSONObject object = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(ClassEditActivity.this, object)) {
                            String message = object.getString("message");
                            if (message.equals("success")) {
                                
                                // "8" is the role value that doCreateTeacher sends.
                                if (object.getJSONObject("data").has(String.valueOf(8))) {
                                    
                                    allTeacherArray = object.getJSONObject("data").getJSONArray(String.valueOf(8));
                                }
                            }
                        }
                        else {
                            ToastShow(object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The listener runs after the parse attempt, even when the message was not
                // success, so it must tolerate an unchanged allTeacherArray.
                if (listener != null) {
                    
                    listener.loadComplete();
                }
                // The grade list is fetched again on every call, including the reload triggered
                // after creating a teacher.
                doGradeList();
            }
        });
    }

    /**
     * Replaces gradeArray with the data array. The UI is not refreshed, because the array is read
     * only when the grade picker opens.
     */
    public void doGradeList() {
        
        RequestParams params = new RequestParams();
        params.put("token",MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        mpDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_NOTICE_GRADE_LIST, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] responseBody, Throwable error) {
                mpDialog.cancel();
            }
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] responseBody) {
                mpDialog.cancel();
                if(stateCode == 200){
                    JSONObject object = API.stringToJSONObject(new String(responseBody));
                    try {
                        if (API.dueWithResponse(ClassEditActivity.this, object)) {
                            String message = object.getString("message");
                            if (message.equals("success")) {
                                gradeArray = object.getJSONArray("data");
                            }
                        }
                        else {
                            ToastShow(object.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Appends a teacher to the class unless one with the same uid is already there, and marks the
     * list changed. For example, with class uids [5, 9], adding uid 9 changes nothing, while
     * adding uid 12 appends it and sets teacherChanged. A teacher object without uid throws, and
     * the catch leaves everything unchanged without a message.
     */
    public void addTeacherToClass(final JSONObject teacherObj) {
        
        try {
        
            boolean exist = false;
            for (int i = 0; i < myTeacherArray.length(); i++) {
                
                if (teacherObj.getInt("uid") == myTeacherArray.getJSONObject(i).getInt("uid")) {
                    
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                
                myTeacherArray.put(teacherObj);
                teacherChanged = true;
                adapter.notifyDataSetChanged();
                classInfoListView.expandGroup(0);
                classInfoListView.expandGroup(1);
                classInfoListView.expandGroup(2);
            }
            
        } catch (JSONException e) {
        }
    }
    
    /**
     * Scans allTeacherArray for the first entry whose mobile equals the argument, ignoring case.
     * It returns null for a null or empty argument, for no match, or before the list has loaded.
     * Entries without a mobile are skipped.
     */
    public JSONObject getTeacherByMobile(String mobile) {
        
        if (mobile != null && mobile.length() > 0) {

            for (int i = 0; i < allTeacherArray.length(); i++) {
                
                try {
                    JSONObject jsonObject = allTeacherArray.getJSONObject(i);
                    if (jsonObject.getString("mobile").equalsIgnoreCase(mobile)) {
                        return jsonObject;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    /**
     * Fills myTeacherArray with every kindergarten teacher whose name or mobile contains key,
     * using a case-sensitive substring match. For example, key "12" keeps any teacher whose mobile
     * contains "12". It then redraws and expands all groups.
     */
    public void search(String key) {
        
        if (key == null || key.length() == 0) {
            
            // With an empty key the field points to the same JSONArray instance as
            // allTeacherArray, so later puts or removals through either field affect both.
            myTeacherArray = allTeacherArray;
        }
        else {
            
            myTeacherArray = new JSONArray();
            for (int i = 0; i < allTeacherArray.length(); i++) {
                
                JSONObject teacherobj;
                try {
                    teacherobj = allTeacherArray.getJSONObject(i);
                    if (teacherobj.getString("name").indexOf(key) >= 0 || teacherobj.getString("mobile").indexOf(key) >= 0) {
                        
                        myTeacherArray.put(teacherobj);
                    }
                } catch (JSONException e) {
                }
            }
        }
        adapter.notifyDataSetChanged();
        classInfoListView.expandGroup(0);
        classInfoListView.expandGroup(1);
        classInfoListView.expandGroup(2);
    }

    /**
     * Marks each entry of allTeacherArray whose uid appears in teacherArray with "check": true,
     * stopping at the first match for each uid. For example, uids [5] against all [3,5,7] marks
     * only the second entry. The marking is the only effect; the boolean result is false on every
     * path.
     */
    public boolean compare(JSONArray teacherArray) {
        
        if (teacherArray != null) {

            for (int i = 0; i < teacherArray.length(); i++) {
                
                for (int j = 0; j < allTeacherArray.length(); j++) {
                    
                    try {
                        int existTeacherId = teacherArray.getJSONObject(i).getInt("uid");
                        int allTeacherId = allTeacherArray.getJSONObject(j).getInt("uid");
                        
                        if (existTeacherId == allTeacherId) {
                            
                            allTeacherArray.getJSONObject(j).put("check", true);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
        }
        return false;
    }
    
    /**
     * Handles the result of the contacts picker started with request code 0 by the add menu. Each
     * phone number of the chosen contact is either matched to a known teacher or sent to
     * doCreateTeacher.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                
                    case 0: {
                        if (data != null) {
                            Uri contactData = data.getData();
                            
                            if (contactData != null) {
                                
                                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                                if (cursor != null) {
                                    
                                    if (cursor.moveToFirst()) {
                                        // HAS_PHONE_NUMBER comes back as a string, and "1" means
                                        // the contact has numbers. The contact _ID then selects
                                        // its rows in the phone table.
                                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                        if (hasPhone.equalsIgnoreCase("1")) {
                                            
                                            // Every phone row of the contact is processed. A
                                            // contact with two numbers therefore causes two
                                            // lookups and can start two create requests.
                                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
                                            if (phones != null) {
                                                
                                                while (phones.moveToNext()) {
                                                    // The number is formatted before the lookup, so the
                                                    // comparison with stored mobiles uses the formatted
                                                    // form.
                                                    String phoneNumber = API.formatPhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                                    String nickName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                                    // A row missing either its name or its number shows
                                                    // an error and the loop moves on to the next row.
                                                    if (nickName.length() > 0 && phoneNumber.length() > 0) {
                                                        
                                                        JSONObject teacherObj;
                                                        try {
                                                            teacherObj = getTeacherByMobile(phoneNumber);
                                                            if (teacherObj != null) {
                                                                
                                                                addTeacherToClass(teacherObj);
                                                            }
                                                            else {
                                                                
                                                                teacherObj = new JSONObject();
                                                                teacherObj.put("name", nickName);
                                                                teacherObj.put("mobile", phoneNumber);
                                                                doCreateTeacher(teacherObj);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else {
                                                        ToastShow(getString(R.string.contact_error));
                                                    }
                                                }
                                                phones.close();
                                            }
                                        }
                                        else
                                            ToastShow(getString(R.string.contact_error));
                                    }
                                    cursor.close();
                                }
                                // The superclass is called here only when the result carried a
                                // contact URI; the return below skips the outer default either
                                // way.
                                super.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                        return;
                    }
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                }
            // Non-OK results, such as a cancelled pick, go straight to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Shows three fixed groups: 0 is the class name, 1 is the grade, and 2 is the teachers. Each
     * reads the activity's fields when drawn, so any field change needs notifyDataSetChanged.
     */
    public class ListAdapter extends BaseExpandableListAdapter {
        
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getGroupCount() {
     
            return 3;
        }
     
        @Override
        public int getChildrenCount(int groupPosition) {
            
            // Group 2 has one row per teacher in myTeacherArray; the name and grade groups always
            // have one row each.
            if (groupPosition == 2) {
                return myTeacherArray != null ? myTeacherArray.length() : 0;
            }
            return 1;
        }
     
        @Override
        public Object getGroup(int groupPosition) {
     
            // Group headers are built from their position alone, so no group object is needed.
            return null;
        }
     
        @Override
        public Object getChild(int groupPosition, int childPosition) {
     
            // Only teacher rows have a data object. getChildView fills the teacher fields only
            // when this returns non-null.
            if (groupPosition == 2) {
                try {
                    return myTeacherArray.getJSONObject(childPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
     
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }
     
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            
            if (groupPosition == 1) {
                try {
                    return myTeacherArray.getJSONObject(childPosition).getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
     
        @Override
        public boolean hasStableIds() {
            // Ids are not stable; most positions return 0.
            return false;
        }
     
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            // Views are recycled through holders. Click listeners are attached once when a view is
            // inflated and then reused for whatever position the view shows.
            final InnerGroup innerGroup;
            if (convertView == null) {
                
                innerGroup = new InnerGroup();
                convertView = mInflater.inflate(R.layout.adapter_class_edit_group, null);
                innerGroup.title = (TextView) convertView.findViewById(R.id.title);
                innerGroup.searchEdit = (EditText)convertView.findViewById(R.id.search);
                innerGroup.addButton = (ImageButton)convertView.findViewById(R.id.add);
                // The add button opens a three-option menu: pick from phone contacts, type a name
                // and phone, or choose from the kindergarten teacher list.
                innerGroup.addButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                        final CharSequence[] items = {
                                getResources().getString(R.string.address_list),
                                getResources().getString(R.string.address_input),
                                getResources().getString(R.string.teacher_list_input)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(ClassEditActivity.this);
                        builder.setTitle(R.string.add_teacher);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                
                                switch (item) {

                                    case 0: {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_PICK);
                                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                                        // Request code 0 is the case that onActivityResult handles
                                        // for contact picks.
                                        startActivityForResult(intent, 0);
                                        break;
                                    }
                                    
                                    case 1: {
                                        
                                        View dialogView = LayoutInflater.from(ClassEditActivity.this).inflate(R.layout.dialog_add_teacher, null);
                                        AlertDialog myDialog = new AlertDialog.Builder(ClassEditActivity.this).setTitle(getString(R.string.add_teacher)).setView(dialogView)
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                AlertDialog ad = (AlertDialog)dialog;
                                                EditText titleEditText = (EditText)ad.getWindow().findViewById(R.id.title);
                                                EditText phoneEditText = (EditText)ad.getWindow().findViewById(R.id.phone);
                                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                dialog.dismiss();    
                                            }
                                        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AlertDialog ad = (AlertDialog)dialog;
                                                EditText titleEditText = (EditText)ad.getWindow().findViewById(R.id.title);
                                                String title = titleEditText.getText().toString();
                                                EditText phoneEditText = (EditText)ad.getWindow().findViewById(R.id.phone);
                                                String phone = phoneEditText.getText().toString();
                                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                // Both name and phone must be non-empty. Otherwise
                                                // nothing is added or created.
                                                if (title.length() > 0 && phone.length() > 0) {

                                                    try {
                                                        // A known mobile reuses the existing teacher record;
                                                        // an unknown one is created on the server first, and
                                                        // the teacher is added after the reload.
                                                        JSONObject teacherObj = getTeacherByMobile(phone);
                                                        if (teacherObj != null) {
                                                            addTeacherToClass(teacherObj);
                                                        }
                                                        else {
                                                            JSONObject newTeacherObj = new JSONObject();
                                                            newTeacherObj.put("name", title);
                                                            newTeacherObj.put("mobile", phone);
                                                            doCreateTeacher(newTeacherObj);
                                                        }
                                                        dialog.dismiss();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).create();
                                        myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
                                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        myDialog.show();
                                        break;
                                    }
                                    
                                    case 2: {

                                        // The list is empty until doGetKindergartenTeacherList
                                        // succeeds with the "8" key present.
                                        if (allTeacherArray.length() == 0) {
                                            ToastShow(getString(R.string.get_teacher_list_error));
                                        }
                                        else {

                                            try {
                                                CharSequence[] items = new CharSequence[allTeacherArray.length()];
                                                for (int i = 0; i < allTeacherArray.length(); i++) {
                                                    
                                                    // Each label is "name  mobile" with two spaces
                                                    // between. If any entry lacks either field, the
                                                    // catch below skips the whole dialog without a
                                                    // message.
                                                    items[i] = String.format("%s  %s", allTeacherArray.getJSONObject(i).getString("name"), allTeacherArray.getJSONObject(i).getString("mobile"));
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ClassEditActivity.this);
                                                builder.setTitle(R.string.add_teacher);
                                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int item) {
                                                        
                                                        try {
                                                            // Labels were built in allTeacherArray order, so the
                                                            // tapped index is the same index in that array.
                                                            JSONObject teacherObj = allTeacherArray.getJSONObject(item);
                                                            addTeacherToClass(teacherObj);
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
                                        break;
                                    }
                                }
                            }
                        });
                        Dialog dlg = builder.create();
                        dlg.setCanceledOnTouchOutside(true);
                        dlg.setCancelable(true);
                        dlg.show();
                    }
                });
                convertView.setTag(innerGroup);
           } else {
               
               innerGroup = (InnerGroup) convertView.getTag();
           }
            
            // Only the teacher group has an add button; the name and grade headers hide it.
            innerGroup.addButton.setVisibility(groupPosition == 0 || groupPosition == 1 ? View.GONE : View.VISIBLE);
            // The search field is kept invisible in every group, but it is still filled with
            // searchtext and asked for focus on each bind.
            innerGroup.searchEdit.setVisibility(View.INVISIBLE);
            innerGroup.searchEdit.setText(searchtext);
            innerGroup.searchEdit.requestFocus();
            
            if (groupPosition == 0) {
                innerGroup.title.setText(R.string.class_name);
            }
            else if (groupPosition == 1) {
                innerGroup.title.setText(R.string.grade_level);
            }
            else {
                innerGroup.title.setText(R.string.class_teachers);
            }
            

            return convertView;
        }
     
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            // One holder type serves all three groups; visibility below decides which views a row
            // shows.
            InnerItem innerItem;
            if (convertView == null) {
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_class_edit_item, null);
                innerItem.title = (TextView)convertView.findViewById(R.id.title);
                innerItem.detail = (TextView)convertView.findViewById(R.id.detail);
                innerItem.delete = (ImageButton)convertView.findViewById(R.id.delete);
                // The listener is attached once per inflated view. It reads the row position from
                // the view's tag at click time, because a recycled view may now show a different
                // teacher.
                innerItem.delete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                        try {
                            
                            // The tag is set on every bind to the current child position as a
                            // string.
                            final int position = Integer.valueOf(v.getTag().toString());
                            final JSONObject teacherObj = myTeacherArray.getJSONObject(position);
                            
                            Dialog alertDialog = new AlertDialog.Builder(ClassEditActivity.this).setIcon(R.drawable.warning).setTitle(String.format(getString(R.string.delete_member_hint), teacherObj.getString("name"))).setPositiveButton(ClassEditActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // The helper returns an array that replaces the field; the
                                    // adapter then redraws with the shorter list.
                                    myTeacherArray = API.removeFromJsonArray(myTeacherArray, position);
                                    teacherChanged = true;
                                    adapter.notifyDataSetChanged();
                                    classInfoListView.expandGroup(0);
                                    classInfoListView.expandGroup(1);
                                    classInfoListView.expandGroup(2);
                                }
                            }).setNegativeButton(ClassEditActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
                            alertDialog.show();
                        } catch (JSONException e) {
                        }
                    }
                });
                innerItem.content = (TextView) convertView.findViewById(R.id.content);
                innerItem.icon = (SmartImageView)convertView.findViewById(R.id.icon);
                convertView.setTag(innerItem);
            } else {
                innerItem = (InnerItem) convertView.getTag();
            }

            // Teacher rows show the title, detail, delete button and icon. Name and grade rows
            // show only the content text.
            innerItem.title.setVisibility(groupPosition == 2 ? View.VISIBLE : View.GONE);
            innerItem.detail.setVisibility(groupPosition == 2 ? View.VISIBLE : View.GONE);
            innerItem.delete.setVisibility(groupPosition == 2 ? View.VISIBLE : View.GONE);
            // Storing the position here keeps the shared delete listener pointing at the row
            // currently shown.
            innerItem.delete.setTag(String.valueOf(childPosition));
            innerItem.icon.setVisibility(groupPosition == 2 ? View.VISIBLE : View.GONE);
            innerItem.content.setVisibility((groupPosition == 0 || groupPosition == 1) ? View.VISIBLE : View.GONE);
            // Group 0 shows className and any other group is given gradeName. In group 2 the
            // content view is hidden, so the text has no effect there.
            innerItem.content.setText(groupPosition == 0 ? className : gradeName);
            try {
                // getChild returns null for the name and grade groups, so only teacher rows are
                // filled here. A teacher without name, mobile or avatar throws, and the row keeps
                // whatever the recycled view showed before.
                JSONObject teacherObj = (JSONObject)getChild(groupPosition, childPosition);
                if (teacherObj != null) {
                    innerItem.title.setText(teacherObj.getString("name"));
                    innerItem.detail.setText(teacherObj.getString("mobile"));
                    // The avatar URL is loaded with avatar_default passed in both drawable
                    // arguments and the login manager's mask image.
                    innerItem.icon.setImageUrl(teacherObj.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
                    innerItem.icon.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // The name and grade rows open their pickers. Teacher rows act only through their
            // delete button.
            return groupPosition == 0 || groupPosition == 1;
        }

        /**
         * Holder for a child row. content serves the name and grade rows; title, detail, delete
         * and icon serve teacher rows.
         */
        public final class InnerItem {
            public TextView title;
            public TextView detail;
            public ImageButton delete;
            public TextView content;
            private SmartImageView icon;
        }
        
        /**
         * Holder for a group header, which holds the title, the hidden search field and the add
         * button.
         */
        public final class InnerGroup {
            public TextView title;
            public EditText searchEdit;
            public ImageButton addButton;
        }
    }

    /**
     * Callback that doGetKindergartenTeacherList invokes after onSuccess has handled the list
     * response. doCreateTeacher uses it to add a new teacher once the refreshed list is in
     * allTeacherArray.
     */
    public interface TeacherLoadListener {
        
        void loadComplete();
    }
}
