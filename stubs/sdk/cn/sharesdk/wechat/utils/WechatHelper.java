package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.Platform;

/** Stand-in of ShareSDK's WeChat helper (not the real SDK): only its share parameters. */
public class WechatHelper {

	public static class ShareParams extends Platform.ShareParams {
	}
}
