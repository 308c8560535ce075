// Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments (WeChat Moments): a Platform named "WechatMoments" that
// behaves as cn.sharesdk.framework.Platform does.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public WechatMoments(Context context) {
		super(context, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
