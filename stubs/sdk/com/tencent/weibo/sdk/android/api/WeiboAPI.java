// Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.api.WeiboAPI: without network,
// a post made with an access token is kept in POSTED and answered with a JSON reply built from it
// ({"ret":0,"msg":"ok","data":{...}}); without a token the reply has "ret":3. Callbacks run on the
// main thread.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class WeiboAPI {

	public static final List<JSONObject> POSTED = new CopyOnWriteArrayList<JSONObject>();

	private static final AtomicLong IDS = new AtomicLong();

	private final AccountModel account;

	public WeiboAPI(AccountModel account) {
		this.account = account;
	}

	public void addWeibo(Context context, String content, String format, double longitude, double latitude,
			int syncFlag, int compatibleFlag, HttpCallback callback, Object targetClass, int resultType) {
		try {
			JSONObject post = new JSONObject().put("id", String.valueOf(IDS.incrementAndGet()))
					.put("time", System.currentTimeMillis() / 1000L).put("text", content)
					.put("longitude", longitude).put("latitude", latitude);
			answer(account, POSTED, post, callback);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Records data in log and answers callback, or refuses when the account has no token. */
	static void answer(AccountModel account, List<JSONObject> log, JSONObject data, final HttpCallback callback)
			throws JSONException {
		final JSONObject reply = new JSONObject();
		if (account != null && !TextUtils.isEmpty(account.getAccessToken())) {
			log.add(data);
			reply.put("ret", 0).put("msg", "ok").put("data", data);
		} else {
			reply.put("ret", 3).put("msg", "access token missing");
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(reply.toString());
				}
			});
		}
	}
}
