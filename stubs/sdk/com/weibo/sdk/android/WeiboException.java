// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.WeiboException: the error a
// RequestListener gets when a call is refused.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
