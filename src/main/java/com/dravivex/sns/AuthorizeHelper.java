/*
 * Drives a Weibo sign-in in two calls. requestAccessToken starts WeiboOAuthActivity for a result,
 * with the Authorization as an extra. The host activity must forward its onActivityResult to
 * parserSinaCallback. That method filters on REQUEST_CODE and maps the result code to one listener
 * call. On success it builds a fresh Authorization from ShareSDK's stored token. Between the two
 * calls the helper keeps nothing but the activity, the starting Authorization and the listener.
 */
package com.dravivex.sns;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dravivex.mamaweibao.ui.WeiboOAuthActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/**
 * Signs in with Sina or Tencent Weibo through {@link WeiboOAuthActivity}, which stores the token
 * (in the app's preferences and the provider's ShareSDK store) and ends with
 * {@link #RESULT_AUTHORIZED}. The calling activity passes every onActivityResult to
 * {@link #parserSinaCallback}, which tells the listener.
 */
public class AuthorizeHelper {

	/**
	 * Any other request code reaching parserSinaCallback is ignored, so this value must not clash
	 * with the host activity's own request codes.
	 */
	public static final int REQUEST_CODE = 1105;
	/** WeiboOAuthActivity's result code once the user is signed in. */
	public static final int RESULT_AUTHORIZED = 1005;
	public static final String EXTRA_AUTHORIZATION = "authorization";

	private final Activity activity;
	private final Authorization authorization;
	private final AuthorizeListener listener;

	public AuthorizeHelper(Activity activity, Authorization authorization, AuthorizeListener listener) {
		this.activity = activity;
		this.authorization = authorization;
		this.listener = listener;
	}

	public void requestAccessToken() {
		Intent intent = new Intent(activity, WeiboOAuthActivity.class);
		// The result is later read back from ShareSDK's store, not from this object.
		intent.putExtra(EXTRA_AUTHORIZATION, authorization);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Ignores results of other requests. Back or a refused sign-in gives onCancel, a result other
	 * than RESULT_AUTHORIZED gives onFailed, and RESULT_AUTHORIZED gives onComplete with the stored
	 * token, unless the activity has already acted on the result and is finishing.
	 */
	public void parserSinaCallback(int requestCode, int resultCode, Intent data) {
		// With no listener nothing happens at all, not even a read of the store.
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		// RESULT_CANCELED is what an activity returns when the user backs out before any result is
		// set.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode != RESULT_AUTHORIZED) {
			listener.onFailed(resultCode, "authorization failed");
		} else {
			Authorization result = readResult();
			if (result == null) {
				listener.onFailed(resultCode, "no access token stored");
			} else if (!activity.isFinishing()) {
				listener.onComplete(result);
			}
		}
	}

	/** The Authorization that the sign-in stored in the provider's ShareSDK store. */
	private Authorization readResult() {
		SNSProvider provider = authorization.getoAuthConfig().getSnsProvider();
		// Sina maps to "SinaWeibo", Tencent to "TencentWeibo", and every other provider (QQ) to
		// "QQ"; these are the platform names ShareSDK is asked for.
		Platform platform = ShareSDK.getPlatform(activity, provider == SNSProvider.Sina ? "SinaWeibo"
				: provider == SNSProvider.Tencent ? "TencentWeibo" : "QQ");
		PlatformDb db = platform.getDb();
		// A null or empty token means nothing was stored, and the caller turns the null return
		// into onFailed.
		if (TextUtils.isEmpty(db.getToken())) {
			return null;
		}
		// A new object is built rather than filling the one passed in, so the caller's
		// Authorization is left unchanged.
		Authorization result = new Authorization(provider);
		result.setAccessToken(db.getToken());
		result.setAccessSecret(db.getTokenSecret());
		result.setExpiresIn(db.getExpiresIn());
		result.setUserId(db.getUserId());
		result.setUserName(db.get("nickname"));
		// Providers other than Sina also get the user id as their open id.
		if (provider != SNSProvider.Sina) {
			result.setOpenID(db.getUserId());
		}
		return result;
	}
}
