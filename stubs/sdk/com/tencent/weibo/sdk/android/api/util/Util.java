// Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.api.util.Util: keeps the
// SDK's sign-in values in the SharedPreferences named PREFS_NAME.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

public class Util {

	public static final String PREFS_NAME = "tencent_weibo_sdk";

	public static void saveSharePersistent(Context context, String key, String value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
