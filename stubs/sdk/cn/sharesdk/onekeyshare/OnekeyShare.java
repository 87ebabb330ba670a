package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * Stand-in of ShareSDK's one-key share panel (not the real SDK): {@link #show} shares at once,
 * as if the user had picked a platform, and records it in {@link ShareSDK#shared}.
 */
public class OnekeyShare {

	private final Platform.ShareParams params = new Platform.ShareParams();

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		ShareSDK.getPlatform("OnekeyShare").share(params);
	}
}
