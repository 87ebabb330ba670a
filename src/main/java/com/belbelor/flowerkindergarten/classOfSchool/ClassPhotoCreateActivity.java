/*
 * Lets the user build a class photo post: chosen images are compressed on a background thread,
 * uploaded one by one, and the returned URLs and thumbnails are shown in a grid. The description
 * and the URL list are then posted to a create or change endpoint. imageUrlList and
 * imageThumbnailsList are kept index-aligned and shared by the grid, the delete button, the viewer
 * and the publish request. The flow runs onChoose, then compressionRunnable, then mHandler's what
 * 1 message, then a chain of doUploadImage calls. New-post drafts are restored from preferences in
 * initData and saved again in onDestroy.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassPhotoCreateActivity extends BaseActivity {


    /**
     * One shared, non-cancelable spinner whose message is rewritten for compression, upload
     * progress and publishing.
     */
    public ProgressDialog mpDialog=null;
    private EditText titleContent=null;


    private GridView gridView=null;
    private GridAdapter adapter=null;
    private TextView photoCount=null;

    /**
     * Drives the grid's cell count; index i pairs with imageUrlList index i, so any add or remove
     * must touch both lists.
     */
    private List<String> imageThumbnailsList = new ArrayList<String>();
    private List<String> imageUrlList=new ArrayList<String>();
    /**
     * Local file paths handed over by the image chooser; read only by compressionRunnable.
     */
    private List<String> imagePathList = new ArrayList<String>();

    /**
     * Grows by one key per successful upload and is sent comma-joined with every later upload.
     */
    private List<String> tagList = new ArrayList<String>();
    /**
     * Compressed temp files for the current batch; uploadPosition indexes the file now being sent
     * and imageOnceCount holds the batch size.
     */
    private File[] images=null;
    private int uploadPosition=0;
    private  int imageOnceCount=0;

    private ChooseImageActivity.OnChooseImageListener chooseImageListener = null;
    private OnClickListener photoClickListener=null;
    private OnClickListener addImageClickListener=null;

    /**
     * Caps both the number of grid photos and the number of images compressed from one selection.
     */
    private int maxCount=30;
    private boolean isModify=false;
    private JSONObject detailObj=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the layout when it opens, so the grid
        // stays reachable.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_class_photo_create);
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage( "Loading" );
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);

        titleContent=(EditText)findViewById(R.id.content1);


        gridView=(GridView)findViewById(R.id.gridView);
        photoCount=(TextView)findViewById(R.id.photo_count);
        adapter= new GridAdapter(this);
        gridView.setAdapter(adapter);

        // Chooses between editing an existing post (seeded from the detailObj extra) and a new
        // draft (seeded from preferences).
        isModify=getIntent().getBooleanExtra("isModify", false);
        findViewById(R.id.complete_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before publishing so it does not sit over the progress
                // dialog.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                doCreatePhotos();
            }
        });

        // Opens the full-size viewer with every photo URL; the tapped cell's index comes from the
        // tag that getView sets to the position.
        photoClickListener=new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassPhotoCreateActivity.this, ImagePagerActivity.class);
                try {
                    JSONArray localArr = new JSONArray();
                    for (int i = 0; i < imageUrlList.size(); i++) {
                       localArr.put(new JSONObject().put("filePath",imageUrlList.get(i)));
                    }
                    // A tag of "2" selects imageUrlList.get(2) as the photo to open first.
                    intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
                    intent.putExtra("images", localArr.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Active only on the trailing add cell. The chooser is given the remaining slots, for
        // example 30 - 12 = 18.
        addImageClickListener=new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageThumbnailsList.size()<maxCount){
                    Intent intent = new Intent(ClassPhotoCreateActivity.this, ChooseAlbumActivity.class);
                    intent.putExtra("maxCount",(maxCount-imageUrlList.size()));
                    startActivity(intent);
                }
            }
        };


        // Registered with ChooseImageActivity in onResume. An empty selection is ignored;
        // otherwise the new paths replace imagePathList and compression starts on a new thread.
        chooseImageListener=new ChooseImageActivity.OnChooseImageListener(){
            @Override
            public void onChoose(List<String> images) {
                if(images.size()!=0){
                    mpDialog.setMessage(getString(R.string.compress));
                    mpDialog.show();
                    imagePathList=images;
                    uploadThread = new Thread(compressionRunnable);
                    uploadThread.start();
                }
            }
        };

        titleContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims input to 256 characters. The setText call fires afterTextChanged again,
                // but the length is then exactly 256, so it does not loop.
                if(s.length()>256){
                    Toast.makeText(ClassPhotoCreateActivity.this,
                            R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
                    titleContent.setText(s.subSequence(0,256));
                    titleContent.setSelection(256);
                }
            }
        });


        // photos is an array of objects with url and thumbnail. A JSONException stops the loop and
        // leaves whatever was read so far.
        if (isModify){
            detailObj=API.stringToJSONObject(getIntent().getStringExtra("detailObj"));

            try {
                for (int i = 0; i < detailObj.getJSONArray("photos").length(); i++) {
                    imageUrlList.add(detailObj.getJSONArray("photos").getJSONObject(i).getString("url"));
                    imageThumbnailsList.add(detailObj.getJSONArray("photos").getJSONObject(i).getString("thumbnail"));
                }
                titleContent.setText(detailObj.getString("description"));
                photoCount.setText(String.format(getString(R.string.count_picture),imageThumbnailsList.size()));
                adapter.notifyDataSetChanged();
                ((TextView)findViewById(R.id.title)).setText(getString(R.string.modify_photo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            ((TextView)findViewById(R.id.title)).setText(getString(R.string.create_photo));
            initData();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only new-post drafts are persisted. After a successful publish the lists and title are
        // cleared before finish, so an empty draft is stored.
        if (!isModify) saveData();
    }

    private void saveData() {
        setPreferencesValue("ClassPhotoTitle",titleContent.getText().toString());
        // initData splits on the same comma separator, so the round trip relies on no entry
        // containing a comma.
        setPreferencesValue("ClassPhotoUrls",API.join(imageUrlList,","));
        setPreferencesValue("ClassPhotoThumbnails", API.join(imageThumbnailsList,","));
    }

    private void initData() {
        titleContent.setText(getPreferencesValue("ClassPhotoTitle"));
        String classPhotoUrlsString = getPreferencesValue("ClassPhotoUrls");
        // Guarded because splitting an empty string yields one empty element, which would show up
        // as a phantom photo cell.
        if (classPhotoUrlsString.length()>0){
            imageUrlList=new ArrayList<String>(Arrays.asList(classPhotoUrlsString.split(",")));
        }
        String classPhotoThumbnailsString =getPreferencesValue("ClassPhotoThumbnails");
        if (classPhotoThumbnailsString.length()>0){
            imageThumbnailsList=new ArrayList<String>(Arrays.asList(classPhotoThumbnailsString.split(",")));
        }
        photoCount.setText(String.format(getString(R.string.count_picture),imageThumbnailsList.size()));
        adapter.notifyDataSetChanged();
    }





    /**
     * Publishes the post, refusing when no image has been uploaded yet. In modify mode the request
     * also carries the post's paid value and goes to CHANGE_PHOTOS instead of CREATE_PHOTOS.
     */
    public void doCreatePhotos(){
        if (imageUrlList.size()==0){
            ToastShow(getString(R.string.add_photo_hint));
        }else{
            String[] urlList= imageUrlList.toArray(new String[imageUrlList.size()]);
            RequestParams params=new RequestParams();
            params.put("token", MyApplication.token);
            params.put("deviceId",MyApplication.DEVICEID);
            params.put("description",titleContent.getText().toString());
            params.put("photos", urlList);
            String url=API.CREATE_PHOTOS;
            if (isModify){
                try {
                    params.put("paid",detailObj.getInt("paid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                url=API.CHANGE_PHOTOS;
            }
            mpDialog.setMessage(getString(R.string.photo_publishing));
            mpDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            // Only a 200 response whose message is "success" clears the draft, sets
            // reloadPhotoList and finishes. Other outcomes toast the message, and a non-200
            // success only closes the dialog.
            client.post(API.ROOT_URL + url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] arg1, byte[] binaryData) {
                    mpDialog.cancel();
                    if(stateCode==200){
                        JSONObject obj=API.stringToJSONObject(new String(binaryData));
                        try {
                            if (API.dueWithResponse(ClassPhotoCreateActivity.this, obj)){
                                if(obj.getString("message").equals("success")){
                                    MyApplication.reloadPhotoList=true;
                                    imageUrlList.clear();
                                    imageThumbnailsList.clear();
                                    titleContent.setText("");
                                    finish();
                                    // Logs an analytics event tagged with the current school's
                                    // scid and the CLASS_PHOTO type.
                                    if (MyApplication.currentSchool!=null){
                                        HashMap<String,String> map=new HashMap<String, String>();
                                        map.put("scid",MyApplication.currentSchool.getString("scid"));
                                        map.put("type", "CLASS_PHOTO");
                                        MobclickAgent.onEvent(ClassPhotoCreateActivity.this, "SCHOOL_EVENT_COUNT", map);
                                    }
                                }else{
                                    ToastShow(obj.getString("message"));
                                }
                            }else{
                                ToastShow(obj.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    mpDialog.cancel();
                }
            });
        }
    }



    /**
     * Uploads images[uploadPosition] as images[0]. Every response, success or failure, advances
     * uploadPosition and calls this method again until the last index, so files go up strictly one
     * at a time. With three files it runs for positions 0, 1 and 2, then resets to 0.
     */
    public void doUploadImage() {
        RequestParams params = new RequestParams();
        // Joins the keys from earlier uploads; for ["a","b"] the value sent is "a,b".
        String tags="";
        if(tagList.size()!=0){
            tags=tagList.get(0);
            for (int i=1;i<tagList.size();i++){
                tags+=","+tagList.get(i);
            }
        }
        params.put("token", MyApplication.token);
        params.put("tag",tags);
        params.put("action", "5");
        try {
            params.put("images[0]",images[uploadPosition], "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        // The timeout is 10,000,000 ms, so one slow file can hold up the sequential chain.
        client.setTimeout(10000000);
        client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int stateCode, Header[] arg1, byte[] binaryData) {
                try {
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(binaryData));
                        try {
                            if (API.dueWithResponse(ClassPhotoCreateActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    // Only the first entry of the data map is used: its key goes
                                    // to tagList and its value is the image object holding url and
                                    // the 480x480 thumbnail.
                                    Map<String, Object> mapobj= API.getMapForJson(dataObj.toString());
                                    Iterator iter = mapobj.entrySet().iterator();
                                    Map.Entry element = (Map.Entry)iter.next();
                                    tagList.add(element.getKey().toString());
                                    JSONObject imageObj = API.stringToJSONObject(element.getValue().toString());
                                    imageThumbnailsList.add(imageObj.getJSONObject("thumbnails").getString("480x480"));
                                    imageUrlList.add(imageObj.getString("url"));
                                    adapter.notifyDataSetChanged();
                                    // The temp file is removed only after a successful upload has
                                    // been recorded in both lists.
                                    images[uploadPosition].delete();
                                }

                            } else {
                                ToastShow(retObj.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Shows the index just finished plus one over the batch size, for example 2/5
                    // after position 1.
                    mpDialog.setMessage(getString(R.string.picture_uploading) + String.format("%d/%d", uploadPosition + 1, imageOnceCount));
                    photoCount.setText(String.format(getString(R.string.count_picture),imageThumbnailsList.size()));
                    if (uploadPosition < images.length-1) {
                        uploadPosition++;
                        doUploadImage();
                    } else {
                        // Resets after the last file so the next batch starts from the beginning
                        // of its own images array.
                        uploadPosition = 0;
                        mpDialog.cancel();
                    }

                } catch (Exception e) {
                    // Any exception in this callback closes the dialog and ends the chain, so the
                    // remaining files are not sent.
                    mpDialog.cancel();
                    ToastShow(getString(R.string.upload_faild));

                }
            }
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                // A failed request skips that file and moves on; nothing is added to the lists for
                // it.
                mpDialog.setMessage(getString(R.string.picture_uploading) + String.format("%d/%d", uploadPosition + 1, imageOnceCount));

                if (uploadPosition < images.length-1) {
                    uploadPosition++;
                    doUploadImage();
                } else {
                    mpDialog.cancel();
                }
            }

        });
    }

    private Thread uploadThread;
    // Compresses the chosen images into temp files, then triggers the upload
    private Runnable compressionRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the main thread. It returns without posting any message, so no upload
            // starts for an empty selection.
            if(imagePathList==null || imagePathList.size()==0){
                return;
            }
            // Takes the smaller of the selection size and maxCount, for example 45 chosen gives 30
            // and 7 chosen gives 7.
            imageOnceCount=maxCount;
            if (imagePathList.size()<maxCount){
                imageOnceCount=imagePathList.size();
            }
            images=new File[imageOnceCount];
            for (int i=0;i<imageOnceCount;i++){
                // Temp files are named by batch index, such as 0.jpg, so each batch overwrites the
                // previous batch's files.
                File tempFile=new File(String.format("%s/%s.jpg",API.TEMP_PATH,i));
                API.initFileAndDir(tempFile);
                try {
                    // If compression throws, images[i] stays null and the loop continues with the
                    // next path.
                    images[i]=API.compressImageFromFile(imagePathList.get(i),tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Progress goes through the handler because the dialog may only be changed on the
                // main thread.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = i;
                mHandler.sendMessage(msg);
            }
            // Posted after every file is compressed; the handler then starts the upload chain on
            // the main thread.
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
    };


    // what 0: compression progress; what 1: compression done, start uploading
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mpDialog.setMessage(getString(R.string.compress) + String.format("%d/%d", msg.arg1 + 1, imageOnceCount));
            } else if (msg.what == 1) {
                uploadPosition = 0;
                // arg1 is always 0 here, so the first text reads 1 over the batch size.
                mpDialog.setMessage(getString(R.string.uploading) + String.format("%d/%d",msg.arg1 + 1, imageOnceCount));
                doUploadImage();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume because the chooser screens run on top of this one and
        // deliver the selection when they close.
        ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same confirmation as the on-screen back control.
        back(null);
    }

    public void back(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // OK finishes the activity, which in new-post mode leads onDestroy to save the current
        // draft.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warning)
                .setTitle(getString(R.string.are_you_sure_exit_edit))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ClassPhotoCreateActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }



    /**
     * Shows one cell per thumbnail, plus a trailing add cell while fewer than maxCount photos
     * exist.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public GridAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // Five thumbnails give six cells (the last one is the add cell); thirty give exactly
            // thirty.
            return imageThumbnailsList.size()==maxCount?imageThumbnailsList.size():imageThumbnailsList.size()+1;
        }
        @Override
        public Object getItem(int position) {
            // Returns null when there are no thumbnails, otherwise the thumbnail at the position.
            return imageThumbnailsList.size()==0?null:imageThumbnailsList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem innerItem;
            // View holder pattern: the delete listener is attached once per inflated view and
            // reads its position from the tag that each bind refreshes.
            if(convertView == null){
                innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_image_item, null);
                innerItem.delete = (ImageButton)convertView.findViewById(R.id.delete);
                innerItem.image=(SmartImageView)convertView.findViewById(R.id.smartImageView);
                innerItem.delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the same index from both lists so that thumbnails and URLs stay
                        // paired.
                        int position = Integer.valueOf(v.getTag().toString());
                        imageThumbnailsList.remove(position);
                        imageUrlList.remove(position);
                        notifyDataSetChanged();
                        photoCount.setText(String.format(getString(R.string.count_picture), imageThumbnailsList.size()));
                    }
                });
                convertView.setTag(innerItem);
            }else{
                innerItem = (InnerItem)convertView.getTag();
            }
            // Tags are reset on every bind so a recycled view reports its current position to the
            // click and load callbacks.
            innerItem.image.setTag(position);
            innerItem.delete.setTag(position);
            // Every cell except the last is always a real photo.
            if (position!=(this.getCount()-1)){
                innerItem.image.setImageUrl(imageThumbnailsList.get(position), R.drawable.loading_image, R.drawable.loading_image, new ImageUrlAsyncTask.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
                        int position = Integer.parseInt(imageView.getTag().toString());
                        // The image loads asynchronously, so the recycled view may now be the add
                        // cell. Restoring the add icon stops a late thumbnail from covering it.
                        if (imageThumbnailsList.size() < maxCount&&position==(GridAdapter.this.getCount()-1)) {
                            imageView.setImageResource(R.drawable.image_add_unfocused);
                        }
                    }
                });
                innerItem.image.setOnClickListener(photoClickListener);
                innerItem.delete.setVisibility(View.VISIBLE);
            }else if (imageThumbnailsList.size() == maxCount) {
                    innerItem.image.setImageUrl(imageThumbnailsList.get(position),R.drawable.loading_image, R.drawable.loading_image);
                    innerItem.image.setOnClickListener(photoClickListener);
                    innerItem.delete.setVisibility(View.VISIBLE);
            }else{
                // The add cell hides its delete button and opens the chooser.
                innerItem.image.setImageResource(R.drawable.image_add_unfocused);
                innerItem.delete.setVisibility(View.GONE);
                innerItem.image.setOnClickListener(addImageClickListener);
            }
            return convertView;
        }
        /**
         * Holds the delete button and image view of one inflated cell, stored as the cell's tag.
         */
        public final class InnerItem {
            public ImageButton delete;
            public SmartImageView image;
        }
    }

}
