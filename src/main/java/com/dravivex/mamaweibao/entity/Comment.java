/*
 * Models one comment, built either directly from known values or from a server JSON object, and
 * builds a paged CommentWapper from a list reply. The JSON constructor copies keys that are
 * present and not JSON null. The poster's account id, name and avatar come from a nested "user"
 * object. Both timestamps fall back to the current time when missing or empty, so after JSON
 * parsing they are never null. The rest are accessors, and two pairs of them read and write the
 * same creation-date field.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 6386294293141901862L;

	int id;

	String keys;// 本地生成的id

	/**
	 * 系统生成的用户id
	 */
	int userId;

	/**
	 * 用户名称
	 */
	String userName;

	String avatar; // 用户头像

	/**
	 * 评论内容
	 */
	String content;

	/**
	 * 数据添加时间
	 */
	Date addDt;

	/**
	 * 微报id
	 */
	int weibaoId;

	/**
	 * 文章id
	 */
	int articleId;

	/**
	 * 新浪的评论id
	 */
	int sinaCommentId;

	/**
	 * 新浪评论的创建时间
	 */
	Date sinaCommentCreatedDt;

	/**
	 * 评论的恩波id
	 */
	String accountId;

	String accountType;

	/**
	 * 评论状态
	 */
	int status;

	String from;
	String clientIp;// 客户端ip

	/**
	 * Sets only these seven fields and leaves every other field at its default. Here
	 * sinaCommentCreatedDt stays null, unlike in the JSON constructor.
	 */
	public Comment(int id, String keys, int userId, String userName, String avtar, String content,
			Date addDt) {
		this.id = id;
		this.keys = keys;
		this.userId = userId;
		this.userName = userName;
		this.avatar = avtar;
		this.content = content;
		this.addDt = addDt;
	}

	public Comment(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("weibao_id")) {
			weibaoId = json.getInt("weibao_id");
		}
		if (!json.isNull("article_id")) {
			articleId = json.getInt("article_id");
		}
		if (!json.isNull("sinacomment_id")) {
			sinaCommentId = json.getInt("sinacomment_id");
		}
		// sinacomment_created_dt uses the date-only parser, so any time of day is discarded.
		// add_dt below keeps hours, minutes and seconds through the T-separated parser.
		if (!json.isNull("sinacomment_created_dt")) {
			String createdt = json.getString("sinacomment_created_dt");
			// Without this check an empty string would reach parseDate and leave the field null.
			// The fallback stamps the time of parsing, not the time of the comment.
			if (!TextUtils.isEmpty(createdt)) {
				sinaCommentCreatedDt = BaseEntity.parseDate(createdt);
			} else {
				sinaCommentCreatedDt = new Date();
			}
		} else {
			sinaCommentCreatedDt = new Date();
		}

		if (!json.isNull("user")) {
			JSONObject user = json.getJSONObject("user");
			if (!user.isNull("account_id")) {
				accountId = user.getString("account_id");
			}
			if (!user.isNull("username")) {
				// The nested key here is "username", whereas Dynamic and EEBOUser read
				// "user_name".
				userName = user.getString("username");
			}
			if (!user.isNull("avatar")) {
				avatar = user.getString("avatar");
			}
		}
		if (!json.isNull("account_type")) {
			accountType = json.getString("account_type");
		}
		if (!json.isNull("keys")) {
			keys = json.getString("keys");
		}
		if (!json.isNull("user_id")) {
			userId = json.getInt("user_id");
		}
		if (!json.isNull("status")) {
			status = json.getInt("status");
		}
		if (!json.isNull("content")) {
			content = json.getString("content");
		}
		if (!json.isNull("add_dt")) {
			String addDtStr = json.getString("add_dt");
			if (!TextUtils.isEmpty(addDtStr)) {
				// Expects text shaped like yyyy-MM-ddTHH:mm:ss, read in the default time zone. Any
				// other shape throws and aborts the whole comment.
				addDt = BaseEntity.parseCommentDate(addDtStr);
			} else {
				addDt = new Date();
			}
		} else {
			addDt = new Date();
		}
		if (!json.isNull("from")) {
			from = json.getString("from");
		}
		if (!json.isNull("client_ip")) {
			clientIp = json.getString("client_ip");
		}
	}

	/**
	 * Requires "list", "p", "totalpage" and "searchid". Only "sincetime" is optional, and it
	 * defaults to the empty string. Unlike the author wrapper, no total count is read.
	 */
	public static CommentWapper constructWapperComment(JSONObject json) throws Exception {
		try {
			JSONArray commentArr = json.getJSONArray("list");
			int size = commentArr.length();
			List<Comment> comments = new ArrayList<Comment>();
			for (int i = 0; i < size; i++) {
				Comment comment = new Comment(commentArr.getJSONObject(i));
				comments.add(comment);
			}

			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			String sincetime = "";
			if (!json.isNull("sincetime")) {
				sincetime = json.getString("sincetime");
			}
			return new CommentWapper(comments, page, totalpage, searchid, sincetime);
		} catch (Exception e) {
			// Wraps any failure, whether from one bad element or a missing paging key, in a plain
			// Exception with the original as its cause.
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getSinaCommentCreatedDt() {
		return sinaCommentCreatedDt;
	}

	public void setSinaCommentCreatedDt(Date sinaCommentCreatedDt) {
		this.sinaCommentCreatedDt = sinaCommentCreatedDt;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getWeibaoId() {
		return weibaoId;
	}

	public void setWeibaoId(int weibaoId) {
		this.weibaoId = weibaoId;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public int getSinaCommentId() {
		return sinaCommentId;
	}

	public void setSinaCommentId(int sinaCommentId) {
		this.sinaCommentId = sinaCommentId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSinaCommentCteatedDt() {
		return sinaCommentCreatedDt;
	}

	public void setSinaCommentCteatedDt(Date sinaCommentCteatedDt) {
		this.sinaCommentCreatedDt = sinaCommentCteatedDt;
	}

	public Date getAddDt() {
		return addDt;
	}

	public void setAddDt(Date addDt) {
		this.addDt = addDt;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

}
