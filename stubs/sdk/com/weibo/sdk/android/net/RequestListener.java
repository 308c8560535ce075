// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.net.RequestListener: the answer to an
// API call (a JSON reply, or an I/O or API error).
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
