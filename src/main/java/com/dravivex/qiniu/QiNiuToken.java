/*
 * Reads the three upload fields from a server reply once, at construction, and exposes them
 * read-only.
 */
package com.dravivex.qiniu;

import org.json.JSONObject;

/**
 * An upload ticket: the token and key to upload a picture with, and the host that serves it afterwards.
 */
public class QiNiuToken {
	private String host;
	private String resKey;
	private String uploadToken;

	public QiNiuToken(JSONObject json) throws Exception {
		// getString throws JSONException when any of the three keys is missing, so an incomplete
		// reply produces no token object at all.
		host = json.getString("host");
		resKey = json.getString("res_key");
		uploadToken = json.getString("upload_token");
	}

	public String getHost() {
		return host;
	}

	public String getResKey() {
		return resKey;
	}

	public String getUploadToken() {
		return uploadToken;
	}
}
