/*
 * Callbacks for the end of a sign-in; AuthorizeHelper reports each result through exactly one of
 * onComplete, onFailed or onCancel.
 */
package com.dravivex.sns;

/**
 * The outcome of an {@link AuthorizeHelper} sign-in.
 */
public interface AuthorizeListener {

	void onComplete(Authorization authorization);

	/**
	 * code is the activity result code that ended the sign-in.
	 */
	void onFailed(int code, String msg);

	void onCancel();

	/** The provider's client app is needed but missing. */
	void onNotInstalled();

	/** The provider's client app is too old. */
	void onVersionMisMatch();
}
