/*
 * Serializable holder of one provider sign-in. The provider's config is fixed at construction. The
 * token, secret, refresh token, expiry, open id and user fields start unset and are filled by
 * setters once authorization succeeds.
 */
package com.dravivex.sns;

import java.io.Serializable;

/**
 * One sign-in with a provider: its config and, once authorized, the token and the user. It travels
 * in intents as the extra "authorization".
 */
public class Authorization implements Serializable {

	/**
	 * Kept fixed so instances serialized earlier still read back; changing it makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Created from the provider and never replaced, so getoAuthConfig().getSnsProvider() always
	 * names the provider given to the constructor.
	 */
	private final OAuthConfig oAuthConfig;
	private String accessToken;
	private String accessSecret;
	private String refreshToken;
	/**
	 * 0 until set; AuthorizeHelper copies it unchanged from ShareSDK's stored value.
	 */
	private long expiresIn;
	/**
	 * AuthorizeHelper fills this only for providers other than Sina, using the same value as
	 * userId.
	 */
	private String openID;
	private String userId;
	private String userName;

	public Authorization(SNSProvider snsProvider) {
		this.oAuthConfig = new OAuthConfig(snsProvider);
	}

	public OAuthConfig getoAuthConfig() {
		return oAuthConfig;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	public void setAccessSecret(String accessSecret) {
		this.accessSecret = accessSecret;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
