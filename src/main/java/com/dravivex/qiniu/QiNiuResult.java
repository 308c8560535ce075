/*
 * Parses an upload reply JSON object into a single success flag read through isResult.
 */
package com.dravivex.qiniu;

import org.json.JSONObject;

/**
 * The reply to a picture upload: it succeeded when the reply names the stored key or says result true.
 */
public class QiNiuResult {
	private boolean result;

	public QiNiuResult(JSONObject json) throws Exception {
		// isNull is true both for a missing key and for a JSON null, so {"result":null,"key":"a"}
		// falls through to the key check and gives true.
		if (!json.isNull("result")) {
			result = json.getBoolean("result");
		} else {
			result = !json.isNull("key");
		}
	}

	public boolean isResult() {
		return result;
	}
}
