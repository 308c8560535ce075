/*
 * Immutable result of HttpClientPro.execute. Callers read the body as text or parse it as JSON;
 * the status code is exposed only through toString.
 */
package com.dravivex.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP reply: its status code and its body, read as UTF-8 text.
 */
public class ResponsePro {

    private final int statusCode;
    private final String body;

    public ResponsePro(int statusCode, String body) {
        this.statusCode = statusCode;
        // Storing "" for null means asString never returns null and asJSONObject never gets a null
        // body.
        this.body = body == null ? "" : body;
    }

    public String asString() {
        return body;
    }

    /** Throws a JSONException when the body is not a JSON object. */
    public JSONObject asJSONObject() throws JSONException {
        return new JSONObject(body.trim());
    }

    @Override
    public String toString() {
        return statusCode + " " + body;
    }
}
