package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in of the JPush push SDK (not the real service): it only gives this device a stable
 * registration id, made once and kept in the app's preferences. No push message ever arrives.
 */
public class JPushInterface {

	private static final String PREFS = "jpush_stand_in";

	public static void init(Context context) {
		getRegistrationID(context);
	}

	public static String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("registrationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString("registrationId", id).commit();
		}
		return id;
	}
}
