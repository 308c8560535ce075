// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the stand-in platforms by name
// ("SinaWeibo", "TencentWeibo", "QZone", "QQ", "Wechat", "WechatMoments"; null for any other).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private static Context appContext;

	public static void initSDK(Context context) {
		if (context != null) {
			appContext = app(context);
		}
	}

	/** A new Platform on each call; its sign-in data lives in SharedPreferences, so all share it. */
	public static Platform getPlatform(Context context, String name) {
		Context c = context != null ? app(context) : appContext;
		if (c == null) {
			throw new IllegalStateException("ShareSDK stand-in: no Context given");
		}
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(c);
		} else if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo(c);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(c);
		} else if (QQ.NAME.equals(name)) {
			return new QQ(c);
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat(c);
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments(c);
		}
		return null;
	}

	private static Context app(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}
}
