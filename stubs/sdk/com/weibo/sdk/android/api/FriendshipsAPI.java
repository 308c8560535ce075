// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.api.FriendshipsAPI: follows are kept in
// FOLLOWED (as the user object each was answered with).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FriendshipsAPI extends WeiboAPI {

	public static final List<JSONObject> FOLLOWED = new CopyOnWriteArrayList<JSONObject>();

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** Follows the user with this screen name. */
	public void create(String screenName, RequestListener listener) {
		try {
			answer(FOLLOWED, newObject().put("screen_name", screenName).put("following", true), listener);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
