// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.Oauth2AccessToken (no registry serves the
// SDK): a token with its expiry. The expiry is given in seconds from now, as a string.
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private String token = "";
	private String refreshToken = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	public Oauth2AccessToken(String token, String expiresIn) {
		setToken(token);
		setExpiresIn(expiresIn);
	}

	/** True while the token is non-empty and its expiry lies in the future. */
	public boolean isSessionValid() {
		return token != null && token.length() > 0 && expiresTime > System.currentTimeMillis();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/** The absolute expiry in milliseconds since the epoch; 0 when none was set. */
	public long getExpiresTime() {
		return expiresTime;
	}

	/** Seconds from now; null, "0" or a non-number leave the expiry unchanged. */
	public void setExpiresIn(String expiresIn) {
		try {
			long seconds = Long.parseLong(expiresIn == null ? "" : expiresIn.trim());
			if (seconds > 0) {
				long now = System.currentTimeMillis();
				expiresTime = seconds > (Long.MAX_VALUE - now) / 1000 ? Long.MAX_VALUE : now + seconds * 1000;
			}
		} catch (NumberFormatException e) {
			// no expiry given
		}
	}
}
