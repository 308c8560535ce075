/*
 * Wraps one SNSProvider and reads its consumer key and callback URL from the enum on each call, so
 * it holds no copies and always matches the provider.
 */
package com.dravivex.sns;

import java.io.Serializable;

/**
 * What an OAuth sign-in with one provider needs: the app's key and the callback URL that ends it.
 */
public class OAuthConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SNSProvider snsProvider;

	public OAuthConfig(SNSProvider snsProvider) {
		this.snsProvider = snsProvider;
	}

	public SNSProvider getSnsProvider() {
		return snsProvider;
	}

	public String getConsumerKey() {
		return snsProvider.getConsumerKey();
	}

	public String getCallbackUrl() {
		return snsProvider.getCallbackUrl();
	}
}
