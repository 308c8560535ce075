/*
 * Immutable value object holding a read-later link's title, description, target URL, source and
 * share link, all supplied through the constructor.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

/**
 * The "read later" link attached to a weibao item: the page it points to and how to share it.
 */
public class ReaderLater implements Serializable {

	private static final long serialVersionUID = -6148021393774620315L;

	private String title;
	private String desc;
	private String url;
	private String source;
	private String shareLink;

	/**
	 * Arguments are stored as given with no null checks, so any of the getters may return null.
	 */
	public ReaderLater(String title, String desc, String url, String source, String shareLink) {
		this.title = title;
		this.desc = desc;
		this.url = url;
		this.source = source;
		this.shareLink = shareLink;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getUrl() {
		return url;
	}

	public String getSource() {
		return source;
	}

	public String getShareLink() {
		return shareLink;
	}
}
