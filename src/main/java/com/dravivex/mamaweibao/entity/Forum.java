/*
 * Parses one forum from JSON and, through constructWapperForum, a whole JSON array of forums into
 * a ForumWapper. Each field is read only when its key is present and non-null; otherwise it keeps
 * its Java default of 0, null or false.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A forum (community board) of the mama circle tab.
 */
public class Forum implements Serializable {

	private static final long serialVersionUID = 7719301726453385021L;

	private int id;
	private String title;
	private String description;
	private String abstrac;
	private String imgUrl;
	private String countInfo;
	private String shareLink;
	private boolean allowAnonymouspost;

	public Forum(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("title")) {
			title = json.getString("title");
		}
		if (!json.isNull("description")) {
			description = json.getString("description");
		}
		if (!json.isNull("abstract")) {
			abstrac = json.getString("abstract");
		}
		if (!json.isNull("imgurl")) {
			imgUrl = json.getString("imgurl");
		}
		if (!json.isNull("count_info")) {
			countInfo = json.getString("count_info");
		}
		if (!json.isNull("share_link")) {
			shareLink = json.getString("share_link");
		}
		// An absent or null value leaves anonymous posting disallowed, because the boolean
		// defaults to false.
		if (!json.isNull("allow_anonymouspost")) {
			allowAnonymouspost = json.getBoolean("allow_anonymouspost");
		}
	}

	/**
	 * Builds the list in array order, and an empty array gives a wrapper with an empty list. Any
	 * failure, such as a non-object element, is rethrown as a plain Exception whose cause is the
	 * original, so callers see one exception type.
	 */
	public static ForumWapper constructWapperForum(JSONArray array) throws Exception {
		try {
			List<Forum> forums = new ArrayList<Forum>();
			for (int i = 0; i < array.length(); i++) {
				forums.add(new Forum(array.getJSONObject(i)));
			}
			return new ForumWapper(forums);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAbstrac() {
		return abstrac;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getCountInfo() {
		return countInfo;
	}

	public String getShareLink() {
		return shareLink;
	}

	public boolean isAllowAnonymouspost() {
		return allowAnonymouspost;
	}
}
