/*
 * Parses a video's title, url and url_image from JSON. Each field stays null when its key is
 * missing or null, so a video without a url still constructs.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The video of a video article: its title, stream URL and preview image.
 */
public class Video implements Serializable {

	private static final long serialVersionUID = -1195402279658863187L;

	private String title;
	private String url;
	private String urlImage;

	public Video(JSONObject json) throws Exception {
		if (!json.isNull("title")) {
			title = json.getString("title");
		}
		if (!json.isNull("url")) {
			url = json.getString("url");
		}
		if (!json.isNull("url_image")) {
			urlImage = json.getString("url_image");
		}
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlImage() {
		return urlImage;
	}
}
