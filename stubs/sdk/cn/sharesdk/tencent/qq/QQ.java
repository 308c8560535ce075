// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ (QQ): a Platform named "QQ" that
// behaves as cn.sharesdk.framework.Platform does.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	public QQ(Context context) {
		super(context, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
