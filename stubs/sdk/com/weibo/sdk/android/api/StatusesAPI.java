// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.api.StatusesAPI: posts, posts with a
// picture and reposts are kept in POSTED (as the status object each was answered with).
package com.weibo.sdk.android.api;

import android.text.TextUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call builds a status with a fresh id and creation time, adds "geo" only when both lat and
 * lon are non-empty, and hands it to the base class's answer.
 */
public class StatusesAPI extends WeiboAPI {

	public static final List<JSONObject> POSTED = new CopyOnWriteArrayList<JSONObject>();

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		try {
			answer(POSTED, status(content, lat, lon), listener);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As update, with the picture at file; a missing file gets onIOException. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		if (file == null || !new File(file).isFile()) {
			if (listener != null) {
				listener.onIOException(new FileNotFoundException(String.valueOf(file)));
			}
			return;
		}
		try {
			answer(POSTED, status(content, lat, lon).put("pic_path", file), listener);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void repost(long id, String content, COMMENTS_TYPE commentType, RequestListener listener) {
		try {
			JSONObject status = status(content, null, null);
			status.put("retweeted_status", new JSONObject().put("id", id));
			status.put("comment_type", commentType.name());
			answer(POSTED, status, listener);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject status(String content, String lat, String lon) throws JSONException {
		JSONObject status = newObject().put("text", content);
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
			status.put("geo", new JSONObject().put("lat", lat).put("long", lon));
		}
		return status;
	}
}
