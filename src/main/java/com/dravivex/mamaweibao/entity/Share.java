/*
 * Holds sharing settings and content. The JSON constructor fills an enable flag, a config version,
 * source, target, subject, body and share link. Comment id, image URL and an include-picture flag
 * are filled only by setters. The constructor copies each key only when it is present and
 * non-null. Any JSONException is caught and printed, so the fields read before the error stay set
 * and the rest keep their defaults.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Share implements Serializable {

	private static final long serialVersionUID = 920806459164627565L;

	boolean enable;
	String source;
	String target;
	String body;
	String shareLink;
	String subject;
	long commentId;
	String imageUrl;
	boolean includePic;

	int configVersion;

	/**
	 * Leaves every field at its default: null strings, 0 and false.
	 */
	public Share() {
	}

	/**
	 * Reads config_ver into configVersion and sharelink, with no underscore, into shareLink. A
	 * type error on one key stops the reading of every key after it, and the object is still
	 * created.
	 */
	public Share(JSONObject json) {
		try {
			if (!json.isNull("enable"))
				this.enable = json.getBoolean("enable");
			if (!json.isNull("config_ver"))
				this.configVersion = json.getInt("config_ver");
			if (!json.isNull("source"))
				this.source = json.getString("source");
			if (!json.isNull("target"))
				this.target = json.getString("target");
			if (!json.isNull("body"))
				this.body = json.getString("body");
			if (!json.isNull("subject"))
				this.subject = json.getString("subject");
			if (!json.isNull("sharelink"))
				this.shareLink = json.getString("sharelink");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isIncludePic() {
		return includePic;
	}

	public void setIncludePic(boolean includePic) {
		this.includePic = includePic;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getConfigVersion() {
		return configVersion;
	}

	public void setConfigVersion(int configVersion) {
		this.configVersion = configVersion;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
