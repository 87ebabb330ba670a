/*
 * Keeps process-wide state in static fields: the session token, device id and role, and the
 * current user, child, class and school as JSON. It also holds the managers that screens reach
 * through this class. onCreate runs before any activity: it opens the "config" preferences, builds
 * the managers, then initialises push and the image loader. The reload flags are raised by a
 * screen after a successful change, for example reloadUserInfo after saving personal info.
 */
package com.belbelor.flowerkindergarten;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.belbelor.util.AppInitManager;
import com.belbelor.util.DataSyncManager;
import com.belbelor.util.DatabaseManager;
import com.belbelor.util.DownloadManager;
import com.belbelor.util.EmojiExpressManager;
import com.belbelor.util.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

/**
 * 应用的全局状态：登录信息、当前孩子/班级/学校、各管理器和页面的刷新标记。
 */
public class MyApplication extends Application {

	public static final String APPID = "1";

	public static String token;
	public static String DEVICEID;
	//16 家长，8 老师，4 园长；注册时按家长提交
	public static int ROLE = 16;

	public static JSONObject userInfo;
	public static JSONObject currentChild;
	public static JSONObject userChildRole;
	public static JSONObject currentClass;
	public static JSONObject currentSchool;

	public static SharedPreferences mSharedPreferences;
	public static LoginManager mLoginManager;
	public static AppInitManager mAppInitManager;
	public static DataSyncManager mDataSyncManager;
	public static DatabaseManager mDbManager;
	public static EmojiExpressManager mEmojiExpressManager;
	public static DownloadManager mDownloadManager;

	/**
	 * Plain booleans with no synchronisation. A screen sets one to true after an edit; for
	 * example, KindergartenModifyActivity sets reloadModifyKindergartenInfo.
	 */
	public static boolean reloadGrowData;
	public static boolean reloadUserInfo;
	public static boolean reloadChildInfo;
	public static boolean reloadChildList;
	public static boolean reloadClassList;
	public static boolean reloadTeacherList;
	public static boolean reloadClassInfo;
	public static boolean reloadNoticeList;
	public static boolean reloadPhotoList;
	public static boolean reloadNoticeInfo;
	public static boolean reloadMealList;
	public static boolean reloadFamilyMemberList;
	public static boolean reloadKindergartenInfo;
	public static boolean reloadModifyKindergartenInfo;

	@Override
	public void onCreate() {
		super.onCreate();

		// BaseActivity's preference helpers read this static, so it is assigned before anything
		// else.
		mSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		mLoginManager = new LoginManager(this);
		mAppInitManager = new AppInitManager(this);
		mDataSyncManager = new DataSyncManager(this);
		mDbManager = new DatabaseManager(this);
		mEmojiExpressManager = new EmojiExpressManager(this);
		mDownloadManager = new DownloadManager(this);

		JPushInterface.init(this);

		//图片加载：内存和磁盘缓存
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCacheSize(50 * 1024 * 1024)
				.build());
	}
}
