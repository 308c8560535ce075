// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: a platform's sign-in data, kept in
// the SharedPreferences named "ShareSDK_<platform name>".
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Values are strings except the long expiry (0 when unset); each write commits at once, and
 * isValid checks only for a non-empty token.
 */
public class PlatformDb {

	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "tokenSecret";
	private static final String USER_ID = "userId";
	private static final String USER_ICON = "icon";
	private static final String EXPIRES_IN = "expiresIn";

	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("ShareSDK_" + platformName, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getToken() {
		return get(TOKEN);
	}

	public void putToken(String token) {
		put(TOKEN, token);
	}

	public String getTokenSecret() {
		return get(TOKEN_SECRET);
	}

	public void putTokenSecret(String secret) {
		put(TOKEN_SECRET, secret);
	}

	public String getUserId() {
		return get(USER_ID);
	}

	public void putUserId(String userId) {
		put(USER_ID, userId);
	}

	public String getUserIcon() {
		return get(USER_ICON);
	}

	public long getExpiresIn() {
		return prefs.getLong(EXPIRES_IN, 0);
	}

	public void putExpiresIn(long expiresIn) {
		prefs.edit().putLong(EXPIRES_IN, expiresIn).commit();
	}

	boolean isValid() {
		return !TextUtils.isEmpty(getToken());
	}

	void removeAccount() {
		prefs.edit().clear().commit();
	}
}
