// Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.network.HttpCallback: the
// answer to an API call (here the JSON reply, as a String).
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

	void onResult(Object object);
}
