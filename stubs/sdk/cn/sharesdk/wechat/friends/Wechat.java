// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat (WeChat friends): a Platform named "Wechat" that
// behaves as cn.sharesdk.framework.Platform does.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
