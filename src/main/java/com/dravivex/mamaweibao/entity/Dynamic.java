/*
 * Models one user action entry parsed from JSON: who acted, the action and its message, when it
 * happened, a body with text, image and link, and a list of DynamicAction entries. The constructor
 * reads a nested "user" object, then the top-level action fields, then a nested "body" object,
 * then an "action_list" array. Because of that order, later keys can overwrite earlier ones.
 * constructWapper turns a "list" reply into a MyDynamicWapper page, or returns null when there is
 * no list. Everything else is an accessor.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dynamic extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 6235225616421386711L;

	/**
	 * Filled from the nested "user" object. userAvtar may later be replaced by the top-level
	 * "avatar" key.
	 */
	private int userId;
	private String accountId;
	private String userName;
	private String userAvtar;
	// ------------------------------------------------- 动态：内容体
	private int id;
	private String action;
	private String actionMessage;
	private Date date;
	private int template;
	// ------------------------------------------------- body 详细
	private String content;
	private String imageUrl;
	private String link;
	private int imageWidth;
	private int imageHeight;
	private ArrayList<DynamicAction> dynamicActions;// 评论点赞

	public Dynamic(JSONObject json) throws Exception {

		if (!json.isNull("user")) {
			JSONObject user = json.getJSONObject("user");
			if (!user.isNull("user_id")) {
				userId = user.getInt("user_id");
			}
			if (!user.isNull("account_id")) {
				accountId = user.getString("account_id");
			}
			if (!user.isNull("user_name")) {
				userName = user.getString("user_name");
			}
			if (!user.isNull("user_avatar")) {
				userAvtar = user.getString("user_avatar");
			}
		}
		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("action")) {
			action = json.getString("action");
		}

		if (!json.isNull("action_message")) {
			actionMessage = json.getString("action_message");
		}
		// A missing, null or empty date falls back to the time of parsing, so date is never null
		// after this constructor. A non-empty value must match yyyy-MM-ddTHH:mm:ss, or the
		// constructor throws.
		if (!json.isNull("date")) {
			String addDtStr = json.getString("date");
			if (!TextUtils.isEmpty(addDtStr)) {
				date = BaseEntity.parseCommentDate(addDtStr);
			} else {
				date = new Date();
			}
		} else {
			date = new Date();
		}
		if (!json.isNull("template")) {
			template = json.getInt("template");
		}
		// Read after the nested user block, so a top-level avatar wins over user_avatar when both
		// are present.
		if (!json.isNull("avatar")) {
			userAvtar = json.getString("avatar");
		}

		// Image width and height stay 0 when absent, which is the same value as an explicit zero.
		if (!json.isNull("body")) {
			JSONObject body = json.getJSONObject("body");
			if (!body.isNull("content")) {
				content = body.getString("content");
			}
			if (!body.isNull("image_url")) {
				imageUrl = body.getString("image_url");
			}
			if (!body.isNull("link")) {
				link = body.getString("link");
			}
			if (!body.isNull("image_width")) {
				imageWidth = body.getInt("image_width");
			}
			if (!body.isNull("image_height")) {
				imageHeight = body.getInt("image_height");
			}
		}

		// dynamicActions stays null when action_list is missing or JSON null, and becomes an empty
		// list when the array is empty, so readers must check for null.
		if (!json.isNull("action_list")) {
			JSONArray arr = json.getJSONArray("action_list");
			dynamicActions = new ArrayList<DynamicAction>();
			for (int i = 0; i < arr.length(); i++) {
				dynamicActions.add(new DynamicAction(arr.getJSONObject(i)));
			}
		}

	}

	/**
	 * Returns null rather than throwing when "list" is absent or null. When the list is present,
	 * "p", "totalpage" and "searchid" are required, and "sincetime" defaults to the empty string.
	 */
	public static MyDynamicWapper constructWapper(JSONObject json) throws Exception {
		try {
			if (!json.isNull("list")) {
				JSONArray messagetArr = json.getJSONArray("list");
				int size = messagetArr.length();
				List<Dynamic> dynamics = new ArrayList<Dynamic>();
				for (int i = 0; i < size; i++) {
					Dynamic messge = new Dynamic(messagetArr.getJSONObject(i));
					dynamics.add(messge);
				}
				int page = json.getInt("p");
				int totalpage = json.getInt("totalpage");
				int searchid = json.getInt("searchid");
				String sincetime = "";
				if (!json.isNull("sincetime")) {
					sincetime = json.getString("sincetime");
				}
				return new MyDynamicWapper(dynamics, page, totalpage, searchid, sincetime);
			}
			return null;
		} catch (Exception e) {
			// Any parse failure, including one bad entry, is rethrown as a plain Exception
			// carrying the original cause.
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvtar() {
		return userAvtar;
	}

	public void setUserAvtar(String userAvtar) {
		this.userAvtar = userAvtar;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionMessage() {
		return actionMessage;
	}

	public void setActionMessage(String actionMessage) {
		this.actionMessage = actionMessage;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTemplate() {
		return template;
	}

	public void setTemplate(int template) {
		this.template = template;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public ArrayList<DynamicAction> getDynamicActions() {
		return dynamicActions;
	}

	public void setDynamicActions(ArrayList<DynamicAction> dynamicActions) {
		this.dynamicActions = dynamicActions;
	}

}
