// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.api.WeiboAPI: the base of the API
// classes. Without network, a call with a valid token is recorded and answered with a JSON reply
// built from its input; a call without one gets onError. Listeners are answered on the main thread.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WeiboAPI {

	/** Whether a repost is also a comment: on none, on the reposted status, on its original, or both. */
	public enum COMMENTS_TYPE {
		NONE, CUR_STATUSES, ORIGINAL_STATUSES, BOTH
	}

	private static final AtomicLong IDS = new AtomicLong();

	private final Oauth2AccessToken accessToken;

	protected WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** A new object with the next id and the current time as "created_at". */
	JSONObject newObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", IDS.incrementAndGet());
		o.put("created_at", new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US).format(new Date()));
		return o;
	}

	/** Records reply in log and hands it to listener, or refuses when the token is not valid. */
	void answer(final List<JSONObject> log, final JSONObject reply, final RequestListener listener) {
		final boolean valid = accessToken != null && accessToken.isSessionValid();
		if (valid) {
			log.add(reply);
		}
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(reply.toString());
				} else {
					listener.onError(new WeiboException("access token missing or expired"));
				}
			}
		});
	}
}
