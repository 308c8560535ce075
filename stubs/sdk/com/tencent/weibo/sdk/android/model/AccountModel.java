// Stand-in for the Tencent Weibo SDK's com.tencent.weibo.sdk.android.model.AccountModel (no registry
// serves the SDK): the signed-in account an API call is made with.
package com.tencent.weibo.sdk.android.model;

public class AccountModel {

	private String accessToken;
	private long expiresIn;
	private String openID;

	public AccountModel() {
	}

	public AccountModel(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenID() {
		return openID;
	}

	public void setOpenID(String openID) {
		this.openID = openID;
	}
}
