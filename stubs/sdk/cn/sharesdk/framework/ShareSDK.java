package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the ShareSDK social sharing SDK (not the real service): nothing leaves the device;
 * what would be shared is kept in {@link #shared}, newest last.
 */
public class ShareSDK {

	/** Every share made since the process started: "platform|title|text|url". */
	public static final List<String> shared = new ArrayList<String>();

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
