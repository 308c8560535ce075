/*
 * Turns server JSON into post records and paged post lists. The JSON constructor reads each key
 * only when it is present and not JSON null, so absent keys leave the Java defaults (0, null,
 * false), except the date, which falls back to the current time. A nested "user" object becomes an
 * EEBOUser, and a nested "reply_thread" is parsed recursively as another Tweet.
 * constructWapperTweet builds one Tweet per "list" element and bundles them with the paging fields
 * into a TweetWapper. buildRetweetText formats reply text.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tweet extends BaseEntity {

	/**
	 * 推文
	 */
	private static final long serialVersionUID = -4214417935545796677L;
	
	private int id;
	private String countInfo;
	private String content;
	private Date date; 
	private String imgOroginal;
	private String img;
	private int imgWidth;
	private int imgHeight;
	private int type;
	private int countComments;
	private int countLike;
	private boolean isRemove;
	private boolean isMore;
	private boolean isLike;
	private EEBOUser user;
	private Tweet replyInfo;

	public Tweet() {
	}

	/**
	 * Throws when a present key holds a value of the wrong type, e.g. a non-numeric "id" fails
	 * getInt; any failure aborts the whole object, including a nested reply.
	 */
	public Tweet(JSONObject jobj) throws Exception {
		if (!jobj.isNull("id")) {
			id = jobj.getInt("id");
		}
		if (!jobj.isNull("count_info")) {
			countInfo = jobj.getString("count_info");
		}
		if (!jobj.isNull("content")) {
			content = jobj.getString("content");
		}
		// A missing or null "date" and an empty string both yield the current time, so date is
		// never null right after this constructor; other strings go to parseCommentDate from the
		// base class.
		if (!jobj.isNull("date")) {
			String publishdate = jobj.getString("date");
            if(!TextUtils.isEmpty(publishdate)){
            	date = parseCommentDate(publishdate);
            }else{
            	date = new Date();
            }
		}else{
			date = new Date();
		}
		if (!jobj.isNull("img_originalurl")) {
			imgOroginal = jobj.getString("img_originalurl");
		}
		if (!jobj.isNull("img")) {
			img = jobj.getString("img");
		}
		if (!jobj.isNull("img_width")) {
			imgWidth = jobj.getInt("img_width");
		}
		if (!jobj.isNull("img_height")) {
			imgHeight = jobj.getInt("img_height");
		}
		if (!jobj.isNull("type")) {
			type = jobj.getInt("type");
		}
		if (!jobj.isNull("cnt_comments")) {
			countComments = jobj.getInt("cnt_comments");
		}
		if (!jobj.isNull("isremoved")) {
			isRemove = jobj.getBoolean("isremoved");
		}
		if (!jobj.isNull("ismore")) {
			isMore = jobj.getBoolean("ismore");
		}
		if (!jobj.isNull("islike")) {
			isLike = jobj.getBoolean("islike");
		}
		if (!jobj.isNull("cnt_like")) {
			countLike = jobj.getInt("cnt_like");
		}
		if (!jobj.isNull("user")) {
			user = new EEBOUser(jobj.getJSONObject("user"));
		}
		// Recursion depth follows how deeply reply_thread objects nest in the input, and each
		// level is parsed by the same rules.
		if(!jobj.isNull("reply_thread")){
			replyInfo = new Tweet(jobj.getJSONObject("reply_thread"));
		}
	}

	/**
	 * Throws, wrapping the cause, when "list", "p", "totalpage" or "searchid" is missing or
	 * mistyped, or when any element fails to parse; "sincetime" defaults to "" and "totalcount" to
	 * 0.
	 */
	public static TweetWapper constructWapperTweet(
			JSONObject jsonObject) throws Exception {
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			int length = jsonArray.length();
			// Pre-sized to the array length; tweets keep the order of the JSON array.
			List<Tweet> tweets = new ArrayList<Tweet>(
					length);
			for (int i = 0; i < length; i++) {
				tweets.add(new Tweet(jsonArray.getJSONObject(i)));
			}

			int page = jsonObject.getInt("p");
			int totalpage = jsonObject.getInt("totalpage");
			int searchid = jsonObject.getInt("searchid");
			String sincetime = "";
			if(!jsonObject.isNull("sincetime")){
				sincetime = jsonObject.getString("sincetime");
			}
			int totalsize = 0;
			if(!jsonObject.isNull("totalcount")){
				totalsize = jsonObject.getInt("totalcount");
			}
		
			// The argument order (page, totalpage, totalsize, searchid) matches the constructor's
			// parameters, not the order the fields are declared there.
			TweetWapper wapper = new TweetWapper(tweets, page, totalpage, totalsize, searchid, sincetime);
			
			return wapper;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}


	public String getContent() {
		return content;
	}


	public Date getDate() {
		return date;
	}


	public String getImgOroginal() {
		return imgOroginal;
	}


	public int getCountComments() {
		return countComments;
	}

	public String getCountInfo() {
		return countInfo;
	}


	public boolean isRemove() {
		return isRemove;
	}


	public void setDate(Date date) {
		this.date = date;
	}


	public void setImgOroginal(String imgOroginal) {
		this.imgOroginal = imgOroginal;
	}


	public void setCountComments(int countComments) {
		this.countComments = countComments;
	}

	public void setCountInfo(String countInfo) {
		this.countInfo = countInfo;
	}


	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}


	public String getImg() {
		return img;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public int getType() {
		return type;
	}

	public EEBOUser getUser() {
		return user;
	}

	public Tweet getReplyInfo() {
		return replyInfo;
	}

	public void setId(int id) {
		this.id = id;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public void setImg(String img) {
		this.img = img;
	}


	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}


	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}


	public void setType(int type) {
		this.type = type;
	}


	public void setUser(EEBOUser user) {
		this.user = user;
	}


	public void setReplyInfo(Tweet replyInfo) {
		this.replyInfo = replyInfo;
	}

	public boolean isLike() {
		return isLike;
	}

	public int getCountLike() {
		return countLike;
	}

	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}

	public void setCountLike(int countLike) {
		this.countLike = countLike;
	}

	public boolean isMore() {
		return isMore;
	}

	public void setMore(boolean isMore) {
		this.isMore = isMore;
	}
	
	public static String buildRetweetText(String retweetText, String replyName) {
		StringBuffer sBuffer = new StringBuffer();
		if (replyName != null && !"".equals(replyName)
				&& !"null".equals(replyName)) {
			sBuffer.append("@");
			sBuffer.append(replyName);
			sBuffer.append(": ");
		}
		sBuffer.append(retweetText);
		return sBuffer.toString();
	}
}
