package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in of the Umeng analytics SDK (not the real service): events are only written to the log.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventId, Map<String, String> values) {
		Log.i("MobclickAgent", eventId + " " + values);
	}
}
