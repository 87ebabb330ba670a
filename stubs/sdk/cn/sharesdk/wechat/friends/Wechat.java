package cn.sharesdk.wechat.friends;

import cn.sharesdk.wechat.utils.WechatHelper;

/** Stand-in of ShareSDK's WeChat platform (not the real SDK): its name and share parameters. */
public class Wechat {

	public static final String NAME = "Wechat";

	public static class ShareParams extends WechatHelper.ShareParams {
	}
}
