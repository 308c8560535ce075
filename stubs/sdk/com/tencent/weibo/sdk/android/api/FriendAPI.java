// Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.api.FriendAPI: follows made
// with an access token are kept in ADDED and answered as WeiboAPI answers posts.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FriendAPI {

	public static final List<JSONObject> ADDED = new CopyOnWriteArrayList<JSONObject>();

	private final AccountModel account;

	public FriendAPI(AccountModel account) {
		this.account = account;
	}

	/** Follows the user with this account name. */
	public void addFriend(Context context, String format, String name, Object openIds, HttpCallback callback,
			Object targetClass, int resultType) {
		try {
			WeiboAPI.answer(account, ADDED, new JSONObject().put("name", name), callback);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
