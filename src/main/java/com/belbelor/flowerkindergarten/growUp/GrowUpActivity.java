/*
 * Shows one child's growth-record timeline: a header with avatar, name and age, like and comment
 * counts and five stars, above a list of records that is loaded page by page from the server into
 * a JSON array that backs the list adapter. For the user's own child, the loading order is child
 * info, then role info and the main-init counts, then list page 1. A role-1 user can change the
 * avatar or banner through a pick or capture, crop, upload and save chain. New records come from
 * chosen or captured images: a background thread compresses them, a Handler reports progress, and
 * the images upload one at a time before being handed to CreateGrowActivity or published directly.
 * Dialogs and for-result launches go through getParent(), and onSubActivityResult dispatches on
 * their request codes.
 */
package com.belbelor.flowerkindergarten.growUp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.CycleImageActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.personal.ChildListActivity;
import com.belbelor.util.API;
import com.belbelor.util.DateDeal;
import com.belbelor.util.GetPathFromUri;
import com.belbelor.util.choosePhoto.ChooseAlbumActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity;
import com.belbelor.util.choosePhoto.ChooseImageActivity.OnChooseImageListener;
import com.belbelor.util.view.UnScrollableListView;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header views are public fields filled by initView(); the list rows are built by the inner
 * ListAdapter from the shared array field.
 */
public class GrowUpActivity extends BaseActivity {
    private PullToRefreshScrollView pullToRefreshScrollView = null;
    private UnScrollableListView listView = null;
    public SmartImageView iconView = null;
    public TextView ageTextView = null;
    public TextView callerTextView = null;
    public TextView likeTextView = null;
    public TextView commentTextView = null;
    /**
     * Five star slots lit by doGrowthRecordMainInit according to the server's parentAmount count.
     */
    public ImageView starImages[] = new ImageView[5];
    public SmartImageView backgroundView = null;

    private ProgressDialog mpDialog = null;
    /**
     * In refresh mode a loaded page replaces the list and resets page to 1; in more mode its
     * records are appended after the existing ones.
     */
    private static final int LOAD_MODE_REFRESH = 0;
    private static final int LOAD_MODE_MORE = 1;

    private ListAdapter adapter = null;

    private File picFile = null;
    private Bitmap avatarImageBitmap = null;

    /**
     * Holds every loaded record in display order; the adapter, row clicks and getPlayImageList all
     * index into it by list position.
     */
    private JSONArray array = new JSONArray();

    /**
     * Sent as "stid" only when positive. For the user's own child it stays -1, so the request
     * carries no stid; a missing "stid" extra gives 0, which is not sent either.
     */
    private int currentChildId = -1;
    private JSONObject currentChild = null;
    private int likeCount = 0;
    private int commentCount = 0;

    /**
     * Number of the last page merged into array; it advances only when a more-mode response
     * returns at least one record.
     */
    private int page = 1;

    private boolean changeIcon = false;

    private boolean isMyChild = true;

    /**
     * Set while a list request is in flight so that doGrowUpList drops overlapping calls, such as
     * repeated pulls.
     */
    private boolean isLoading = false;

    private WakeLock mWakeLock;

    private boolean isRefreshBackground = false;
    private int loadMode = LOAD_MODE_REFRESH;

    /**
     * These fields hold one upload batch and share indices: imagePathList[i] is compressed into
     * images[i], and imageArray[i] collects its shot date, then its url and thumbnail.
     */
    private List<String> imagePathList = new ArrayList<String>();
    private List<String> tagList = new ArrayList<String>();
    /**
     * Date sent with the batch; each run of the compression thread resets it to today and may then
     * move it to an EXIF date.
     */
    private String shot = "";
    private File images[] = null;
    private JSONArray imageArray = null;

    /**
     * uploadPosition is the index in images being uploaded; imageOnceCount is the batch size shown
     * in the progress text.
     */
    private int uploadPosition = 0;
    private int imageOnceCount = 0;

    /**
     * Which createGrowUp option started the batch (0 album, 1 camera, 2 bulk album); when the last
     * upload finishes, 0 and 1 open CreateGrowActivity and 2 publishes directly.
     */
    private int picUploadMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_grow);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the screen from sleeping during a compress-and-upload batch;
        // compressionRunnable acquires it and the end of the upload or publish chain releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GrowUpLoad");

        shot = DateDeal.getToDay(DateDeal.format_time_1);

        isMyChild = getIntent().getBooleanExtra("isMyChild", true);

        initView();
        // When the activity is hosted inside a parent activity, the dialog is bound to the
        // parent's window.
        mpDialog = new ProgressDialog(getParent() != null ? getParent() : this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(getString(R.string.loading));
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);

        // Viewing someone else's child: the id comes from the extras, the edit and child-list
        // controls are hidden, back is shown, and loading starts here. Loading for the user's own
        // child is triggered in onResume by the reload flags.
        if (!isMyChild) {
            currentChildId = getIntent().getIntExtra("stid", 0);
            findViewById(R.id.edit).setVisibility(View.GONE);
            findViewById(R.id.my_children).setVisibility(View.GONE);
            findViewById(R.id.back).setVisibility(View.VISIBLE);
            doGetChildInformation();
        }

        findViewById(R.id.my_children).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GrowUpActivity.this, ChildListActivity.class);
                startActivity(intent);
            }
        });

        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.pull_to_refresh), Mode.PULL_DOWN_TO_REFRESH);
        pullToRefreshScrollView.setPullLabel(getString(R.string.my_load_more), Mode.PULL_UP_TO_REFRESH);
        pullToRefreshScrollView.setRefreshingLabel(getString(R.string.my_loading), Mode.BOTH);
        pullToRefreshScrollView.setReleaseLabel(getString(R.string.my_load), Mode.BOTH);

        pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull indicator is closed at once instead of waiting for the response;
                // loadMode must be set before the call because the response handler reads the
                // field when the reply arrives.
                pullToRefreshScrollView.onRefreshComplete();
                loadMode = LOAD_MODE_REFRESH;
                doGrowUpList(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                pullToRefreshScrollView.onRefreshComplete();
                loadMode = LOAD_MODE_MORE;
                // Asks for the page after the last loaded one. Example: with page 3 this requests
                // 4, and page becomes 4 only if that reply holds records.
                doGrowUpList(page + 1);
            }
        });

        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(GrowUpActivity.this, GrowDetailActivity.class);
                    // Row positions equal indices into array, so the record's nid can be read
                    // directly for the detail screen.
                    intent.putExtra("nid", array.getJSONObject(position).getInt("nid"));
                    intent.putExtra("isMyChild", isMyChild);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //设置空数据时提示文本
        final TextView empty = new TextView(this);
        // A centred hint of half the screen height stands in for the list when it is empty; the
        // list cannot scroll by itself, so the hint needs a fixed height to be visible.
        empty.setTextSize(20);
        empty.setTextColor(getResources().getColor(R.color.light_grey));
        empty.setText(getString(R.string.empty_growup_list_normal));
        empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        empty.setVisibility(View.GONE);
        empty.setGravity(Gravity.CENTER);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        empty.setHeight(dm.heightPixels / 2);

        ((ViewGroup) listView.getParent()).addView(empty);

        listView.setEmptyView(empty);

        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only a role-1 user viewing their own child gets the avatar source menu. A
                    // JSONException while reading the role simply leaves the tap without effect.
                    if (isMyChild && MyApplication.userChildRole != null &&
                            MyApplication.userChildRole.getInt("role") == 1) {
                        CharSequence[] items = new CharSequence[2];
                        items[0] = GrowUpActivity.this.getResources().getString(R.string.album);
                        items[1] = GrowUpActivity.this.getResources().getString(R.string.camera);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                        builder.setTitle(R.string.avatar_source);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent intentPic = new Intent(Intent.ACTION_GET_CONTENT);
                                    intentPic.addCategory(Intent.CATEGORY_OPENABLE);
                                    intentPic.setType("image/*");
                                    // Request code 10 returns to onSubActivityResult as an album
                                    // avatar, which is then cropped.
                                    getParent().startActivityForResult(Intent.createChooser(intentPic, ""), 10);
                                } else {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Captured avatars always go to the same fixed file; code 11
                                    // crops it and code 12 deletes it after the crop.
                                    picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                                            + GrowUpActivity.this.getResources().getString(R.string.app_name)
                                            + "/Images/" + "new_avatar.jpg");
                                    API.initFileAndDir(picFile);
                                    Uri imageUri = Uri.fromFile(picFile);
                                    //指定照片保存路径（SD卡），该文件为临时文件，每次拍照后都会被替换
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    getParent().startActivityForResult(intent, 11);
                                }
                            }
                        });

                        Dialog dlg = builder.create();
                        dlg.setCancelable(true);
                        dlg.setCanceledOnTouchOutside(true);
                        dlg.show();
                    }
                } catch (JSONException e) {
                }
            }
        });

        // INVISIBLE rather than GONE keeps the header layout the same when viewing another
        // family's child.
        callerTextView.setVisibility(isMyChild ? View.VISIBLE : View.INVISIBLE);
        callerTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GrowUpActivity.this, FamilyMemberListActivity.class);
                startActivity(intent);
            }
        });

        // Registered with ChooseImageActivity on every resume. A non-empty selection becomes the
        // batch path list, and compression starts on a new thread while the progress dialog shows.
        chooseImageListener = new OnChooseImageListener() {
            @Override
            public void onChoose(List<String> list) {
                if (list.size() != 0) {
                    mpDialog.setMessage(getString(R.string.compress));
                    mpDialog.show();
                    imagePathList = list;
                    uploadThread = new Thread(compressionRunnable);
                    uploadThread.start();
                }
            }
        };
    }

    /**
     * Redraws the header from currentChild and the counts last loaded by doGrowthRecordMainInit;
     * without a child it shows the default avatar and zero counts. The like and comment labels get
     * the count and a closing parenthesis appended.
     */
    public void refresh() {
        try {
            if (currentChild != null) {
                iconView.setImageUrl(currentChild.getString("avatar"), R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
                ageTextView.setText(String.format(getString(R.string.my_name_is), currentChild.getString("name")) + currentChild.getString("age"));
                likeTextView.setText(getString(R.string.i_like_grow) + likeCount + ")");
                commentTextView.setText(getString(R.string.i_content_grow) + commentCount + ")");
                // The edit button is shown under the same rule as the avatar menu: own child and
                // role 1.
                findViewById(R.id.edit).setVisibility(isMyChild && MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1 ? View.VISIBLE : View.GONE);
            } else {
                iconView.setImageResource(R.drawable.avatar_default);
                ageTextView.setText("");
                likeTextView.setText(getString(R.string.i_like_grow) + "0)");
                commentTextView.setText(getString(R.string.i_content_grow) + "0)");
                findViewById(R.id.edit).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reloadChildInfo takes priority: the full child-info chain also reloads the list, so
        // reloadGrowData is then left set for a later resume. Each flag is cleared before its
        // request starts.
        if (isMyChild) {
            if (MyApplication.reloadChildInfo) {
                loadMode = LOAD_MODE_REFRESH;
                MyApplication.reloadChildInfo = false;
                doGetChildInformation();
            } else if (MyApplication.reloadGrowData) {
                mpDialog.show();
                MyApplication.reloadGrowData = false;
                loadMode = LOAD_MODE_REFRESH;
                doGrowUpList(1);
            }
            refresh();
        }

        // Re-registered on every resume so that choices made in ChooseImageActivity reach this
        // activity's listener.
        ChooseImageActivity.setOnChooseImageListener(chooseImageListener);
    }

    public void initView() {
        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
        listView = (UnScrollableListView) findViewById(R.id.unScrollableListView);
        iconView = (SmartImageView) findViewById(R.id.icon);
        backgroundView = (SmartImageView) findViewById(R.id.background);
        ageTextView = (TextView) findViewById(R.id.age);
        callerTextView = (TextView) findViewById(R.id.caller);
        likeTextView = (TextView) findViewById(R.id.like);
        commentTextView = (TextView) findViewById(R.id.comment);

        starImages[0] = (ImageView) findViewById(R.id.star_1);
        starImages[1] = (ImageView) findViewById(R.id.star_2);
        starImages[2] = (ImageView) findViewById(R.id.star_3);
        starImages[3] = (ImageView) findViewById(R.id.star_4);
        starImages[4] = (ImageView) findViewById(R.id.star_5);
    }

    /**
     * Offers the three ways to start a record; the chosen index is kept in picUploadMode so the
     * upload chain knows how to finish.
     */
    public void createGrowUp(View v) {
        CharSequence[] items = new CharSequence[3];
        items[0] = getResources().getString(R.string.album);
        items[1] = getResources().getString(R.string.take_a_picture);
        items[2] = getResources().getString(R.string.grow_up_more);

        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.photo_source);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picUploadMode = which;

                switch (which) {
                    case 0: {
                        Intent intent = new Intent(GrowUpActivity.this, ChooseAlbumActivity.class);
                        // A normal album pick allows up to 9 images, one record's worth; the bulk
                        // option at index 2 allows up to 100.
                        intent.putExtra("maxCount", 9);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                                + GrowUpActivity.this.getResources().getString(R.string.app_name)
                                + "/Images/" + "temp_image.jpg");
                        API.initFileAndDir(picFile);
                        Uri imageUri = Uri.fromFile(picFile);
                        //指定照片保存路径（SD卡），该文件为临时文件，每次拍照后都会被替换
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 1 (equal to which) is handled in onSubActivityResult as a
                        // camera shot for a record.
                        getParent().startActivityForResult(intent, which);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(GrowUpActivity.this, ChooseAlbumActivity.class);
                        intent.putExtra("maxCount", 100);
                        startActivity(intent);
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

    /**
     * The page parameter shadows the field; the handler updates the field through
     * GrowUpActivity.this.page. A failure only clears the loading flag and the dialog, and array
     * is left untouched.
     */
    public void doGrowUpList(final int page) {
        if (!isLoading) {
            isLoading = true;
            RequestParams params = new RequestParams();
            params.put("token", MyApplication.token);
            params.put("deviceId", MyApplication.DEVICEID);
            if (currentChildId > 0) {
                params.put("stid", currentChildId);
            }
            params.put("page", page);

            final AsyncHttpClient client = new AsyncHttpClient();
            client.post(API.ROOT_URL + API.GROW_UP_LIST, params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                    isLoading = false;
                    mpDialog.cancel();
                }

                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                    mpDialog.cancel();
                    isLoading = false;
                    if (stateCode == 200) {
                        JSONObject obj = API.stringToJSONObject(new String(data));
                        try {
                            if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                                if (obj.getString("message").equals("success")) {
                                    // Refresh replaces the whole array, resets paging and scrolls
                                    // back to the top.
                                    if (loadMode == LOAD_MODE_REFRESH) {
                                        array = obj.getJSONArray("data");
                                        adapter.notifyDataSetChanged();
                                        GrowUpActivity.this.page = 1;

                                        pullToRefreshScrollView.getRefreshableView().smoothScrollTo(0, 0);
                                    } else {
                                        JSONArray currentArray = obj.getJSONArray("data");
                                        // An empty more-mode page means everything is loaded: the
                                        // user gets a hint and page stays where it was.
                                        if (currentArray.length() != 0) {
                                            GrowUpActivity.this.page += 1;
                                            for (int i = 0; i < currentArray.length(); i++) {
                                                array.put(currentArray.get(i));
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            ToastShow(getString(R.string.load_all_hint));
                                        }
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
    }

    /**
     * Dispatches on request codes: 1 camera record shot, 10 album avatar, 11 camera avatar, 12
     * cropped avatar, 13 album banner, 14 camera banner, 15 cropped banner.
     */
    public void onSubActivityResult(int requestCode, int resultCode, Intent data) {
        //拍照上传
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            // A camera shot becomes a one-element batch and goes through the same compression and
            // upload path as an album selection.
            if (sdCardExist && picFile != null && picFile.exists()) {
                mpDialog.setMessage(getString(R.string.compress));
                mpDialog.show();
                imagePathList = new ArrayList<String>();
                imagePathList.add(picFile.getPath());
                uploadThread = new Thread(compressionRunnable);
                uploadThread.start();
            }
        }
        //拍照上传头像
        else if (requestCode == 11 && resultCode == RESULT_OK) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                // picFile is the fixed avatar capture file set when the camera was launched.
                photoCrop(Uri.fromFile(picFile), true);
            } else
                Toast.makeText(getParent(), getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
        }
        //相册上传背景图
        else if (requestCode == 13) {
            if (data != null) {
                Uri uri = GetPathFromUri.formatUri(this, data.getData());
                if (uri == null) {
                    Toast.makeText(getParent(), getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                } else {
                    photoCrop(uri, false);
                }
            }
        }
        //相册上传头像
        else if (requestCode == 10) {
            if (data != null) {
                Uri uri = GetPathFromUri.formatUri(this, data.getData());
                if (uri == null) {
                    Toast.makeText(getParent(), getString(R.string.load_picture_error), Toast.LENGTH_SHORT).show();
                } else
                    photoCrop(uri, true);
            }
        }
        //裁剪后上传头像
        else if (requestCode == 12) {
            // The crop was asked to return its bitmap in the "data" extra; the bitmap is shown
            // rounded, written to a timestamped file and uploaded with action 1.
            if ((data != null) && (data.getParcelableExtra("data") != null)) {
                avatarImageBitmap = (Bitmap) data.getParcelableExtra("data");
                iconView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));
                File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + this.getResources().getString(R.string.app_name)
                        + "/Images/" + System.currentTimeMillis() + ".jpg");
                API.initFileAndDir(newAvatarPic);
                if (API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
                    postImage(newAvatarPic, 1);
                }
            }

            // The fixed capture file is deleted whether or not the crop produced a bitmap.
            try {
                if (picFile != null && picFile.exists()) {
                    picFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //拍照上传背景图
        else if (requestCode == 14) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                photoCrop(Uri.fromFile(picFile), false);
            } else
                Toast.makeText(getParent(), getString(R.string.not_find_sd_card), Toast.LENGTH_SHORT).show();
        }
        //裁剪后上传背景图
        else if (requestCode == 15) {
            if ((data != null) && (data.getParcelableExtra("data") != null)) {
                avatarImageBitmap = (Bitmap) data.getParcelableExtra("data");
                iconView.setImageBitmap(API.ImageToRoundCorner(this, avatarImageBitmap));
                File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + this.getResources().getString(R.string.app_name)
                        + "/Images/" + System.currentTimeMillis() + ".jpg");
                API.initFileAndDir(newAvatarPic);
                if (API.compressImageToFile(avatarImageBitmap, newAvatarPic) != null) {
                    // Action 7 makes postImage save the uploaded url as the banner instead of the
                    // avatar.
                    postImage(newAvatarPic, 7);
                }
            }

            try {
                if (picFile != null && picFile.exists()) {
                    picFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads one file as images[0] and hands the returned url to the avatar or banner save call.
     * The dialog text is reset to "loading" on both outcomes, so later show() calls display the
     * default message.
     */
    public void postImage(File image, int imageType) {
        mpDialog.setMessage(getString(R.string.uploading));
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("tag", "");
        //图片用途：1 宝宝头像，2 成长记录，7 宝宝背景
        params.put("action", imageType);
        try {
            params.put("images[0]", image, "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        //上传时间处理，如果不设置，默认是10秒
        client.setTimeout(10000000);
        client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
                mpDialog.setMessage(getString(R.string.loading));
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                mpDialog.setMessage(getString(R.string.loading));
                try {
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(data));
                        try {
                            if (API.dueWithResponse(GrowUpActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());

                                    //取map中的第一项
                                    Iterator<Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                    // Only one image was sent, so the first entry of the
                                    // response's data map is the one to use; its value holds the
                                    // stored image's url.
                                    Entry entry = iterator.next();

                                    JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());

                                    // Type 1 saves the url as the child's avatar; any other type,
                                    // 7 in the shown calls, saves it as a banner. The local file
                                    // is removed only after a success reply.
                                    if (imageType == 1) {
                                        doChangeStudentAvatar(imageObj.getString("url"));
                                    } else {
                                        doChangeBanners(imageObj.getString("url"));
                                    }
                                    image.delete();
                                }
                            } else {
                                ToastShow(retObj.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    ToastShow(getString(R.string.upload_faild));
                }
            }

        });
    }

    /**
     * Launches the system crop screen with the result returned as a bitmap. The avatar is square
     * at the icon's current pixel size; the banner is 16:10 at 640x400. The results return with
     * codes 12 and 15.
     */
    protected void photoCrop(Uri uri, boolean isChangeIcon) { //系统截图
        if (isChangeIcon) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");

            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", iconView.getWidth());
            intent.putExtra("outputY", iconView.getHeight());
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", true);
            getParent().startActivityForResult(intent, 12);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");

            intent.putExtra("aspectX", 16);
            intent.putExtra("aspectY", 10);
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 400);
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", true);
            getParent().startActivityForResult(intent, 15);
        }
    }

    /**
     * Sends the single url as a one-element banners array; a success reply triggers a main-init
     * reload of the header data.
     */
    public void doChangeBanners(final String banner) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("banners", new String[]{banner});

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.SAVE_BANNERS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                isRefreshBackground = true;
                                doGrowthRecordMainInit();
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
     * Saves the uploaded avatar url. After an accepted reply it marks the child list for reload
     * and fetches the child again so the header shows the new avatar.
     */
    public void doChangeStudentAvatar(final String avatar) {
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("avatar", avatar);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.CHANGE_STUDENT_AVATAR, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            changeIcon = true;
                            MyApplication.reloadChildList = true;
                            doGetChildInformation();
                        } else {
                            ToastShow(obj.getString("message"));
                        }

                    } catch (Exception e) {
                    }

                }
            }
        });
    }

    /**
     * Loads the current child. For the user's own child the record is also stored in
     * MyApplication.currentChild, and the role lookup follows. A reply without "data" leaves
     * currentChild null, so refresh() shows the empty header.
     */
    public void doGetChildInformation() {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        if (currentChildId > 0) {
            params.put("stid", currentChildId);
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.CHILD_INFORMATION, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
                changeIcon = false;
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                changeIcon = false;
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                try {
                                    if (isMyChild) {
                                        currentChild = MyApplication.currentChild = obj.has("data") ? obj.getJSONObject("data") : null;
                                        if (MyApplication.currentChild != null) {
                                            doGetChildRoleInformation();
                                        }
                                    } else {
                                        currentChild = obj.has("data") ? obj.getJSONObject("data") : null;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Child info is followed by the main-init request, which in turn
                                // loads list page 1.
                                if (!changeIcon) {
                                    doGrowthRecordMainInit();
                                }
                                refresh();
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
     * Needs MyApplication.userInfo and currentChild; if either id cannot be read, the exception is
     * swallowed and the request goes out without uid or stid.
     */
    public void doGetChildRoleInformation() {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        try {
            params.put("uid", MyApplication.userInfo.getInt("uid"));
            params.put("stid", MyApplication.currentChild.getInt("stid"));
        } catch (JSONException e) {
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GET_RELATION, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // The stored role decides the avatar menu, the edit button and the
                                // empty-list hint text.
                                MyApplication.userChildRole = obj.has("data") ? obj.getJSONObject("data") : null;
                                refresh();

                                ((TextView) listView.getEmptyView()).setText(MyApplication.userChildRole != null && MyApplication.userChildRole.getInt("role") == 1 ? getString(R.string.empty_growup_list_admin) : getString(R.string.empty_growup_list_normal));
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
     * Fetches the header counts. Example: parentAmount 3 lights stars 0 to 2 and dims 3 and 4; any
     * value of 5 or more lights all five, and 0 or less dims them all.
     */
    public void doGrowthRecordMainInit() {
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        if (currentChildId > 0) {
            params.put("stid", currentChildId);
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(API.ROOT_URL + API.GROWTH_RECOR_DMAIN_INIT, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                isRefreshBackground = false;
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                JSONObject dataObj = obj.getJSONObject("data");
                                likeCount = dataObj.getInt("favourAmount");
                                commentCount = dataObj.getInt("commentAmount");
                                int parentAmount = dataObj.getInt("parentAmount");
                                for (int i = 0; i < 5; i++) {
                                    starImages[i].setImageResource(i < parentAmount ? R.drawable.star_on : R.drawable.star_off);
                                }
                                refresh();

                                if (!isRefreshBackground) {
                                    // After the counts are shown, list page 1 is requested, using
                                    // whatever loadMode is currently set.
                                    mpDialog.show();
                                    doGrowUpList(1);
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
     * Publishes the whole batch without the edit screen: photos is imageArray, where each entry
     * carries shot, url and thumbnail. The wake lock taken by the compression thread is released
     * here on both outcomes.
     */
    public void doPublishGrowRecord() {
        mpDialog.setMessage(getString(R.string.group_publishing));
        mpDialog.show();
        RequestParams params = new RequestParams();
        params.put("token", MyApplication.token);
        params.put("deviceId", MyApplication.DEVICEID);
        params.put("photos", imageArray);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10000000);
        client.post(API.ROOT_URL + API.IMPORT_A_CHILD_GROWTH_RECORD, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.cancel();
                mWakeLock.release();
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                mpDialog.cancel();
                mWakeLock.release();
                if (stateCode == 200) {
                    JSONObject obj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                            if (obj.getString("message").equals("success")) {
                                // The server reports how many records it created in exts.count;
                                // the list is then reloaded from page 1 in refresh mode.
                                int count = obj.getJSONObject("exts").getInt("count");
                                ToastCenterShow(String.format("成功上传%d条成长录", count));
                                mpDialog.setMessage("Loading");
                                mpDialog.show();
                                loadMode = LOAD_MODE_REFRESH;
                                doGrowUpList(1);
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

    @Override
    public void onBackPressed() {
        back(null);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Adapts array to rows. Click listeners are attached once per inflated view and read the row
     * position from view tags, which are set again on every bind, so recycled views act on the
     * right record.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // getItem returns null when the index cannot be read, and getView then skips binding.
            return array == null ? 0 : array.length();
        }

        @Override
        public Object getItem(int position) {
            Object o;
            try {
                o = array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
                o = null;
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InnerItem item;
            if (convertView == null) {
                item = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_grow, null);
                item.play = (ImageButton) convertView.findViewById(R.id.play);
                item.text = (TextView) convertView.findViewById(R.id.text);
                item.height = (TextView) convertView.findViewById(R.id.height);
                item.line = (TextView) convertView.findViewById(R.id.line);
                item.from = (TextView) convertView.findViewById(R.id.from);
                item.day = (TextView) convertView.findViewById(R.id.day);
                item.year = (TextView) convertView.findViewById(R.id.year);
                item.shareLayout = (LinearLayout) convertView.findViewById(R.id.share_layout);
                item.share = (TextView) convertView.findViewById(R.id.share);
                item.likeLayout = (LinearLayout) convertView.findViewById(R.id.like_layout);
                item.like = (TextView) convertView.findViewById(R.id.like);
                item.time = (TextView) convertView.findViewById(R.id.time);
                item.date = (TextView) convertView.findViewById(R.id.date);

                item.photoNine = convertView.findViewById(R.id.photo_show);
                item.photos[0] = (SmartImageView) item.photoNine.findViewById(R.id.photo_01);
                item.photos[1] = (SmartImageView) item.photoNine.findViewById(R.id.photo_02);
                item.photos[2] = (SmartImageView) item.photoNine.findViewById(R.id.photo_03);
                item.photos[3] = (SmartImageView) item.photoNine.findViewById(R.id.photo_04);
                item.photos[4] = (SmartImageView) item.photoNine.findViewById(R.id.photo_05);
                item.photos[5] = (SmartImageView) item.photoNine.findViewById(R.id.photo_06);
                item.photos[6] = (SmartImageView) item.photoNine.findViewById(R.id.photo_07);
                item.photos[7] = (SmartImageView) item.photoNine.findViewById(R.id.photo_08);
                item.photos[8] = (SmartImageView) item.photoNine.findViewById(R.id.photo_09);

                OnClickListener photoClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each photo tag packs row and slot as position*1000000+slot. Example:
                        // 2000004 splits into row 2, photo 4.
                        int listPosition = Integer.parseInt(v.getTag().toString()) / 1000000;
                        int photoPosition = Integer.parseInt(v.getTag().toString()) % 1000000;

                        Intent intent = new Intent(GrowUpActivity.this, ImagePagerActivity.class);
                        try {
                            // The pager receives every photo of every loaded record, with the
                            // tapped photo's url as the starting file.
                            JSONArray urlArray = getPlayImageList(listPosition, false);
                            intent.putExtra("filePath", array.getJSONObject(listPosition).getJSONArray("photos").getJSONObject(photoPosition).getString("url"));
                            intent.putExtra("images", urlArray.toString());
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                for (int i = 0; i < 9; i++) {
                    item.photos[i].setOnClickListener(photoClickListener);
                }

                item.play.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The slideshow starts at this row's photos and wraps around to the
                        // earlier rows.
                        int position = Integer.parseInt(v.getTag().toString());

                        Intent intent = new Intent(GrowUpActivity.this, CycleImageActivity.class);
                        intent.putExtra("images", getPlayImageList(position, true).toString());
                        startActivity(intent);
                    }
                });

                item.likeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final TextView view = (TextView) v.findViewById(R.id.like);
                        final int position = Integer.valueOf(v.getTag().toString());

                        try {
                            // allowFavour is compared as the string "true". After a successful
                            // like it is set to boolean false, which reads back as "false", so a
                            // second tap only shows the like_again hint.
                            if (array.getJSONObject(position).getString("allowFavour").equals("true")) {
                                RequestParams params = new RequestParams();
                                params.put("token", MyApplication.token);
                                params.put("deviceId", MyApplication.DEVICEID);
                                params.put("nid", array.getJSONObject(Integer.valueOf(v.getTag().toString())).getString("nid"));

                                AsyncHttpClient client = new AsyncHttpClient();
                                client.post(API.ROOT_URL + API.GROWTH_RECORD_FAVOUR, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                                        ToastShow(error.toString());
                                    }

                                    @Override
                                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                                        if (stateCode == 200) {
                                            JSONObject obj = API.stringToJSONObject(new String(data));
                                            try {
                                                if (API.dueWithResponse(GrowUpActivity.this, obj)) {
                                                    if (obj.getString("message").equals("success")) {
                                                        // The like count shown in the row comes from the
                                                        // server reply, not from a local increment.
                                                        view.setText("喜欢(" + obj.getJSONObject("data").getString("count") + ")");
                                                        //喜欢只能一次，这里把喜欢一点掉
                                                        array.getJSONObject(position).put("allowFavour", false);
                                                    }
                                                } else {
                                                    ToastShow(obj.getString("message"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } else {
                                ToastShow(getString(R.string.like_again));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                item.shareLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The share title, content and url all come from the record's "share"
                            // object.
                            int position = Integer.valueOf(v.getTag().toString());
                            String title = array.getJSONObject(position).getJSONObject("share").getString("title");
                            String content = array.getJSONObject(position).getJSONObject("share").getString("content");
                            String url = array.getJSONObject(position).getJSONObject("share").getString("url");

                            API.showShare(GrowUpActivity.this, title, url, content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                convertView.setTag(item);
            } else {
                item = (InnerItem) convertView.getTag();
            }

            // Sharing is offered only for the user's own child; the tags are set on every bind
            // because the views may be recycled from another row.
            item.shareLayout.setVisibility(isMyChild ? View.VISIBLE : View.GONE);
            item.shareLayout.setTag(position);
            item.likeLayout.setTag(position);
            item.play.setTag(position);

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null) {
                try {
                    String heightString = "";
                    String weightString = "";

                    String heightNum = "0";
                    String weightNum = "0";
                    try {
                        if (obj.has("height")) heightNum = obj.getString("height");
                        if (obj.has("weight")) weightNum = obj.getString("weight");
                        // A value counts as absent when it is the string "null" or "0". Example:
                        // height "95" and weight "0" show only the height text, and the field is
                        // hidden only when both are absent.
                        if ((!heightNum.equals("null") && !heightNum.equals("0")) || (!weightNum.equals("null") && !weightNum.equals("0"))) {
                            if (!heightNum.equals("null") && !heightNum.equals("0")) {
                                heightString = String.format(getString(R.string.height), heightNum);
                            }

                            if (!weightNum.equals("null") && !weightNum.equals("0")) {
                                weightString = String.format(getString(R.string.weight), weightNum);
                            }

                            item.height.setText(heightString + weightString);
                            item.height.setVisibility(View.VISIBLE);
                        } else {
                            item.height.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (obj.getString("description").length() != 0) {
                            item.text.setVisibility(View.VISIBLE);
                            item.line.setVisibility(View.VISIBLE);
                            item.text.setText(obj.getString("description"));
                        } else {
                            item.text.setVisibility(View.GONE);
                            // With no description, the separator stays INVISIBLE (keeping its
                            // space) only when the height line is also hidden; otherwise it is
                            // GONE.
                            item.line.setVisibility(item.height.getVisibility() == View.GONE ? View.INVISIBLE : View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //分享链接另存在键下，行的tag仍是分享点击读取的位置
                    if (obj.has("shareUrl")) item.shareLayout.setTag(R.id.share, obj.getString("shareUrl"));
                    //日期信息
                    try {
                        // shot gives the day and the year-month shown beside the row; created
                        // gives the time and date labels.
                        Date date = DateDeal.stringToDate(DateDeal.format_time_1, obj.getString("shot"));
                        item.from.setText(obj.getString("age"));
                        item.day.setText(DateDeal.getDay(date));
                        item.year.setText(DateDeal.getYear(date) + " " + DateDeal.getMonth(date));

                        item.time.setText(DateDeal.format(DateDeal.format_time_1, DateDeal.format_time_only, obj.getString("created")));
                        item.date.setText(DateDeal.format(DateDeal.format_date, DateDeal.format_date, obj.getString("created")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // A zero favourCount shows the plain like label instead of a count in
                        // parentheses.
                        if (!obj.getString("favourCount").equals("0")) {
                            item.like.setText(getString(R.string.i_like_grow) + obj.getString("favourCount") + ")");
                        } else {
                            item.like.setText(getString(R.string.i_like));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray photos = obj.getJSONArray("photos");
                        // Nine fixed slots: the first photos.length are shown with thumbnails, the
                        // rest are hidden, and photos past the ninth are not shown.
                        for (int i = 0; i < 9; i++) {
                            //乘以1000000以区分不同记录里的图片
                            item.photos[i].setTag(position * 1000000 + i);
                            if (i < photos.length()) {
                                item.photos[i].setVisibility(View.VISIBLE);
                                item.photos[i].setImageUrl(photos.getJSONObject(i).getString("thumbnail"), R.drawable.loading_image, R.drawable.loading_image);
                            } else {
                                item.photos[i].setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Row view holder, stored as the row view's tag so that findViewById runs only when a row
         * is first inflated.
         */
        public final class InnerItem {
            public ImageButton play;
            public TextView text;
            public TextView height;
            public TextView line;
            public TextView from;
            public TextView day;
            public TextView year;
            public LinearLayout shareLayout;
            public TextView share;
            public LinearLayout likeLayout;
            public TextView like;
            public TextView time;
            public TextView date;

            public View photoNine;
            public SmartImageView photos[] = new SmartImageView[9];
        }
    }

    /**
     * Flattens photo urls into {"filePath": url} objects. With fromThisIndex, the order starts at
     * index and wraps around: for 4 records and index 2 the order is 2, 3, 0, 1. A record whose
     * JSON cannot be read is skipped.
     */
    private JSONArray getPlayImageList(int index, boolean fromThisIndex) {
        JSONArray playImageList = new JSONArray();
        if (fromThisIndex) {
            for (int i = index; i < array.length(); i++) {
                try {
                    for (int j = 0; j < array.getJSONObject(i).getJSONArray("photos").length(); j++) {
                        playImageList.put(new JSONObject().put("filePath", array.getJSONObject(i).getJSONArray("photos").getJSONObject(j).getString("url")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < index; i++) {
                try {
                    for (int j = 0; j < array.getJSONObject(i).getJSONArray("photos").length(); j++) {
                        playImageList.put(new JSONObject().put("filePath", array.getJSONObject(i).getJSONArray("photos").getJSONObject(j).getString("url")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < array.length(); i++) {
                try {
                    for (int j = 0; j < array.getJSONObject(i).getJSONArray("photos").length(); j++) {
                        playImageList.put(new JSONObject().put("filePath", array.getJSONObject(i).getJSONArray("photos").getJSONObject(j).getString("url")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return playImageList;
    }

    private OnChooseImageListener chooseImageListener = null;
    private Thread uploadThread = null;
    /**
     * Runs on uploadThread. For each path it reads the EXIF date, compresses the image into a temp
     * file, and posts progress; it then posts the start-upload message. It acquires the wake lock
     * that the upload chain later releases.
     */
    private Runnable compressionRunnable = new Runnable() {
        @Override
        public void run() {
            if (imagePathList != null && imagePathList.size() != 0) {
                mWakeLock.acquire();
                shot = DateDeal.getToDay(DateDeal.format_time_1);
                tagList.clear();
                imageOnceCount = imagePathList.size();
                images = new File[imageOnceCount];
                imageArray = new JSONArray();

                for (int i = 0; i < imageOnceCount; i++) {
                    // Temp files are named by batch index under API.TEMP_PATH, so each new batch
                    // reuses 0.jpg, 1.jpg and so on.
                    File temp = new File(String.format("%s/%s.jpg", API.TEMP_PATH, i));
                    API.initFileAndDir(temp);

                    try {
                        ExifInterface exif = new ExifInterface(imagePathList.get(i));
                        String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                        // A missing EXIF date falls back to today; a present one is converted from
                        // format_time_2 to format_time_1.
                        if (date == null || date.length() == 0) {
                            date = DateDeal.getToDay(DateDeal.format_time_1);
                        } else {
                            date = DateDeal.format(DateDeal.format_time_2, DateDeal.format_time_1, date);

                            int distance = DateDeal.daysBetween(DateDeal.format_time_1, date, shot);
                            // shot moves to this image's date whenever daysBetween reports a
                            // positive distance from that date to the current shot.
                            if (distance > 0) {
                                shot = date;
                            }
                        }

                        JSONObject imageObj = new JSONObject();
                        // The entry for index i is added before compression, so the upload step
                        // can later fill in the same index with url and thumbnail.
                        imageObj.put("shot", date);
                        imageArray.put(imageObj);

                        images[i] = API.compressImageFromFile(imagePathList.get(i), temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);
                }

                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Created at field initialization on the UI thread, so compression progress and the start of
     * uploading are handled there. Message what 0 shows "(i+1/n)", and what 1 starts uploading at
     * index 0.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mpDialog.setMessage(getString(R.string.compress) + "(" + (msg.arg1 + 1) + "/" + imageOnceCount + ")");
            } else if (msg.what == 1) {
                uploadPosition = 0;
                mpDialog.setMessage(getString(R.string.uploading) + "(1/" + imageOnceCount + ")");
                doUploadImage();
            }
        }
    };

    /**
     * Uploads images[uploadPosition], and each reply triggers the next index until the last one,
     * so uploads run one at a time. A failed upload is skipped. The tag parameter is the
     * comma-joined keys of earlier uploads in the batch; for example, tagList [a, b] sends "a,b".
     */
    public void doUploadImage() {
        RequestParams params = new RequestParams();
        String tags = "";
        if (tagList.size() != 0) {
            tags = tagList.get(0);
            for (int i = 1; i < tagList.size(); i++) {
                tags += "," + tagList.get(i);
            }
        }

        params.put("token", MyApplication.token);
        params.put("tag", tags);
        params.put("action", "2");
        try {
            params.put("images[0]", images[uploadPosition], "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Connection", "Keep-Alive");
        client.setTimeout(10000000);
        client.post(API.UPLOAD_IMAGE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                mpDialog.setMessage(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");
                if (uploadPosition < images.length - 1) {
                    uploadPosition++;
                    doUploadImage();
                } else {
                    mpDialog.cancel();
                    mWakeLock.release();
                }
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                try {
                    if (stateCode == 200) {
                        JSONObject retObj = API.stringToJSONObject(new String(data));
                        try {
                            if (API.dueWithResponse(GrowUpActivity.this, retObj)) {
                                if (retObj.getString("message").equals("success")) {
                                    JSONObject dataObj = retObj.getJSONObject("data");
                                    Map<String, Object> mapobj = API.getMapForJson(dataObj.toString());

                                    //取map中的第一项
                                    Iterator<Entry<String, Object>> iterator = mapobj.entrySet().iterator();
                                    Entry entry = iterator.next();

                                    // The response key is kept as the image's tag; url and the
                                    // 480x480 thumbnail go into this index's imageArray entry, and
                                    // the compressed temp file is then deleted.
                                    tagList.add(entry.getKey().toString());
                                    JSONObject imageObj = API.stringToJSONObject(entry.getValue().toString());
                                    JSONObject originalImageObj = imageArray.getJSONObject(uploadPosition);
                                    originalImageObj.put("url", imageObj.getString("url"));
                                    originalImageObj.put("thumbnail", imageObj.getJSONObject("thumbnails").getString("480x480"));

                                    images[uploadPosition].delete();
                                }
                            } else {
                                ToastShow(retObj.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mpDialog.setMessage(getString(R.string.picture_uploading) + "(" + (uploadPosition + 1) + "/" + imageOnceCount + ")");
                    refresh();
                    // After the last image the batch finishes: album and camera batches open the
                    // edit screen, and bulk batches publish straight away.
                    if (uploadPosition < images.length - 1) {
                        uploadPosition++;
                        doUploadImage();
                    } else {
                        uploadPosition = 0;
                        mpDialog.cancel();

                        if (picUploadMode == 0 || picUploadMode == 1) {
                            Intent intent = new Intent(GrowUpActivity.this, CreateGrowActivity.class);
                            intent.putExtra("isModify", false);
                            intent.putExtra("shot", shot);
                            // tagList.toString() gives "[a, b]"; trimming the brackets passes "a,
                            // b".
                            intent.putExtra("tags", tagList.toString().substring(1, tagList.toString().length() - 1));
                            intent.putExtra("images", imageArray.toString());
                            startActivity(intent);
                            // The edit screen path releases the wake lock here; the publish path
                            // releases it in doPublishGrowRecord.
                            mWakeLock.release();
                        } else {
                            doPublishGrowRecord();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in handling the reply ends the chain: the dialog closes, the
                    // wake lock is released and an upload-failed hint is shown.
                    mpDialog.cancel();
                    mWakeLock.release();
                    ToastShow(getString(R.string.upload_faild));
                }
            }
        });
    }
}
