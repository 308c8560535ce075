/*
 * Builds an author record from one JSON object and a paged AuthorWapper from a list reply. The
 * constructor copies each known key into a field only when the key is present and not JSON null,
 * so absent keys keep Java defaults of 0, null or false. constructWapperAuthor runs every element
 * of the "list" array through that constructor, then reads the paging keys. Everything else is a
 * plain accessor.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Author extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -4987312322333918629L;

	int id;// 作者id

	String avatarUrl;// 作者avatar地址
	
	String displayName;// 作者名字
	
	String intro;// 作者简介
	
	String tags;// 作者标签

	int cntArticle;// 文章数量

	int cntSubscription;// 订阅数量
	
	String countDesc;// 微报数，用于显示
	
	String subCountDesc;// 订阅数 显示字符串
	
	Date addTime;// 添加时间
	
	boolean isSubscribed;// 已订阅
	
	Article  article;
	
	int unReadCount;// 未读数

	/**
	 * Nothing here catches errors. A present value of the wrong type, such as a non-numeric "id",
	 * makes getInt throw and aborts the whole object.
	 */
	public Author(JSONObject json) throws Exception {

		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("avatar_url")) {
			avatarUrl = json.getString("avatar_url");
		}
		if (!json.isNull("display_name")) {
			displayName = json.getString("display_name");
		}
		if (!json.isNull("intro")) {
			intro = json.getString("intro");
		}
		if (!json.isNull("tags")) {
			tags = json.getString("tags");
		}
		if (!json.isNull("cnt_article")) {
			cntArticle = json.getInt("cnt_article");
		}
		if (!json.isNull("cnt_subscription")) {
			cntSubscription = json.getInt("cnt_subscription");
		}
		if (!json.isNull("count_desc")) {
			countDesc = json.getString("count_desc");
		}
		if (!json.isNull("subscribe_count_desc")) {
			subCountDesc = json.getString("subscribe_count_desc");
		}
		if (!json.isNull("add_dt")) {
			// add_dt uses the date-only yyyy-MM-dd parser, so any trailing time part is ignored
			// and the result is midnight in the default time zone. Text that does not start with
			// that pattern throws ParseException.
			addTime = BaseEntity.parseDate(json.getString("add_dt"));
		}
		if (!json.isNull("is_subscribed")) {
			isSubscribed = json.getBoolean("is_subscribed");
		}
		if (!json.isNull("article")) {
			// The nested article is parsed right away by Article's constructor, and any failure
			// there propagates out of this one.
			article = new Article(json.getJSONObject("article"));
		}
		if (!json.isNull("unread_count")) {
			unReadCount = json.getInt("unread_count");
		}
	}

	/**
	 * Requires "list", "p", "totalpage" and "searchid". "totalcount" defaults to 0, and "title",
	 * "type" and "sincetime" default to the empty string. An empty list still yields a wrapper
	 * holding an empty list.
	 */
	public static AuthorWapper constructWapperAuthor(JSONObject json) throws Exception {
		try {

			JSONArray authorArr = json.getJSONArray("list");
			int size = authorArr.length();
			List<Author> articles = new ArrayList<Author>();
			// One malformed element ends the loop and fails the whole page, so no partial list is
			// returned.
			for (int i = 0; i < size; i++) {
				Author article = new Author(authorArr.getJSONObject(i));
				articles.add(article);
			}

			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");

			int totalsize = 0;
			if (!json.isNull("totalcount")) {
				totalsize = json.getInt("totalcount");
			}
			int searchid = json.getInt("searchid");

			String title = "";
			if (!json.isNull("title")) {
				title = json.getString("title");
			}

			String type = "";
			if (!json.isNull("type")) {
				type = json.getString("type");
			}

			String sincetime = "";
			if (!json.isNull("sincetime")) {
				sincetime = json.getString("sincetime");
			}
			
			
			return new AuthorWapper(articles, page, totalpage, totalsize, searchid, title, type, sincetime);
		} catch (Exception e) {
			// Every failure, including ones from the nested constructors, is rethrown as a plain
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

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getCntArticle() {
		return cntArticle;
	}

	public void setCntArticle(int cntArticle) {
		this.cntArticle = cntArticle;
	}

	public int getCntSubscription() {
		return cntSubscription;
	}

	public void setCntSubscription(int cntSubscription) {
		this.cntSubscription = cntSubscription;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public String getCountDesc() {
		return countDesc;
	}

	public void setCountDesc(String countDesc) {
		this.countDesc = countDesc;
	}

	public String getSubCountDesc() {
		return subCountDesc;
	}

	public void setSubCountDesc(String subCountDesc) {
		this.subCountDesc = subCountDesc;
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}

	public void setSubscribed(boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	
}
