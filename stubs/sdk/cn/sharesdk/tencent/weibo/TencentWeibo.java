// Stand-in for ShareSDK's cn.sharesdk.tencent.weibo.TencentWeibo (Tencent Weibo): a Platform named "TencentWeibo" that
// behaves as cn.sharesdk.framework.Platform does.
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

	public static final String NAME = "TencentWeibo";

	public TencentWeibo(Context context) {
		super(context, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
