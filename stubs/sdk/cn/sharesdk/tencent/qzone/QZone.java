// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone (QQ Zone): a Platform named "QZone" that
// behaves as cn.sharesdk.framework.Platform does.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
