/*
 * Enum of sign-in providers, each bound at declaration to a fixed consumer key and callback URL
 * that OAuthConfig reads.
 */
package com.dravivex.sns;

/**
 * The social networks a user can sign in with. Each carries the app's key and OAuth callback URL
 * there; the app's real keys are not known, so these are placeholders.
 */
public enum SNSProvider {
	/**
	 * The constant matters elsewhere: AuthorizeHelper compares against Sina and Tencent and treats
	 * any other provider as QQ.
	 */
	Sina("sina-app-key", "http://www.app.example/sns/sina/callback"),
	Tencent("tencent-app-key", "http://www.app.example/sns/tencent/callback"),
	QQ("qq-app-key", "http://www.app.example/sns/qq/callback");

	private final String consumerKey;
	private final String callbackUrl;

	SNSProvider(String consumerKey, String callbackUrl) {
		this.consumerKey = consumerKey;
		this.callbackUrl = callbackUrl;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}
}
