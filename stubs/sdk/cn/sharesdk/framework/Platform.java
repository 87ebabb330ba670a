package cn.sharesdk.framework;

/**
 * Stand-in of a ShareSDK platform (not the real service): {@link #share} records the share in
 * {@link ShareSDK#shared}.
 */
public class Platform {

	public static final int SHARE_WEBPAGE = 4;

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public void share(ShareParams params) {
		ShareSDK.shared.add(name + "|" + params.title + "|" + params.text + "|" + params.url);
	}

	public static class ShareParams {
		public String title;
		public String text;
		public String imagePath;
		public String imageUrl;
		public String url;
		public int shareType;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
