/*
 * Parses one user feedback entry from JSON and, through constructWapper, a page of them into a
 * ProductFeedbackWapper. Date parsing goes to parseCommentDate, inherited from BaseEntity, and the
 * constructor makes sure time ends up non-null.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's feedback on a trial product or shop item, with an optional picture.
 */
public class ProductFeedback extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -8720464315219073398L;

	private int id;
	/**
	 * This field is filled from the JSON key content.
	 */
	private String text;
	private String userName;
	private String userAvatar;
	private String imageOriginalUrl;
	private Date time;

	public ProductFeedback(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("content")) {
			text = json.getString("content");
		}
		if (!json.isNull("user_name")) {
			userName = json.getString("user_name");
		}
		if (!json.isNull("user_avatar")) {
			userAvatar = json.getString("user_avatar");
		}
		if (!json.isNull("image_originalurl")) {
			imageOriginalUrl = json.getString("image_originalurl");
		}
		if (!json.isNull("date")) {
			time = parseCommentDate(json.getString("date"));
		}
		// Covers both a missing or null date key and a null result from parseCommentDate. The
		// entry then gets the moment of parsing as its time, so getTime never returns null for a
		// parsed entry.
		if (time == null) {
			time = new Date();
		}
	}

	/**
	 * Uses the same page layout as Product.constructWapper: list, p, totalpage and searchid are
	 * required, sincetime defaults to an empty string, and any failure comes back as a plain
	 * Exception whose cause is the original.
	 */
	public static ProductFeedbackWapper constructWapper(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("list");
			ArrayList<ProductFeedback> feedbacks = new ArrayList<ProductFeedback>();
			for (int i = 0; i < array.length(); i++) {
				feedbacks.add(new ProductFeedback(array.getJSONObject(i)));
			}
			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			String sincetime = "";
			if (!json.isNull("sincetime")) {
				sincetime = json.getString("sincetime");
			}
			return new ProductFeedbackWapper(feedbacks, page, totalpage, searchid, sincetime);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getImageOriginalUrl() {
		return imageOriginalUrl;
	}

	public Date getTime() {
		return time;
	}
}
