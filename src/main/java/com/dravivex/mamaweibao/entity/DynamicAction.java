/*
 * Parses one action entry of a timeline item from JSON into name, url and body, each left null
 * when its key is absent or null.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An action offered on a timeline item: its name ("delete" or "reply"), the URL to post to and a reply prefix.
 */
public class DynamicAction implements Serializable {

	private static final long serialVersionUID = -1540316744379036214L;

	private String name;
	private String url;
	private String body;

	public DynamicAction(JSONObject json) throws Exception {
		// Each key is tested with isNull first, so a missing key and an explicit null both leave
		// the field unset.
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("url")) {
			url = json.getString("url");
		}
		if (!json.isNull("body")) {
			body = json.getString("body");
		}
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}
}
