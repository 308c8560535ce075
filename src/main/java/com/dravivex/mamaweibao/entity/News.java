/*
 * Builds a news item from a JSON object, combining a Sina Weibo post with this app's own state.
 * The post side covers text, pictures, links, counts and the author's profile. The app side covers
 * likes, favourites, comments and a read-later entry. The main constructor copies each key only
 * when isNull reports it present and non-null, so absent keys leave Java defaults: null, 0 or
 * false. Nested parts are parsed in place: read_later becomes a ReaderLater, comment_list becomes
 * Comment objects, and sina_user fills the author fields. The two static factories run each
 * element of a response's list array through that constructor and pack the paging values into a
 * NewsWapper.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微博资讯的实体，包含新浪微博的资讯内容、作者信息及本应用内的状态。
 */
public class News extends BaseEntity implements Serializable {
	/**
	 * Kept fixed so serialized News objects stay readable after the class changes; serializing a
	 * News also writes its comments and readerLater, so those types must be Serializable at that
	 * point.
	 */
	private static final long serialVersionUID = -7098892807608991822L;
	/**
	 * Set from the top-level id key; stays 0 when the key is absent or null.
	 */
	private long id;
	/**
	 * Set from sina_blog_id, separate from the id above.
	 */
	private long sinaBlogId;
	/**
	 * Filled only from the id inside sina_user, never from a top-level key.
	 */
	private long sinaUserId;

	/* 微博内容 */
	private String sinaText; // 博文内容
	/**
	 * Filled from screen_name, the same key as sinaUserScreenName, so both hold the same value
	 * after parsing.
	 */
	private String sinaUserName; // 博文作者昵称

	/* 图片 */
	private String thumbnailPic; // 缩略图
	/**
	 * The derivation happens only in the JSON constructor; setSinaMiddlePic stores whatever it is
	 * given.
	 */
	private String sinaMiddlePic; // 中等尺寸图，缺省时由缩略图地址推出
	private String sinaOriginalPic; // 原图
	/**
	 * 0 here and in imageHeight means the JSON gave no size.
	 */
	private int imageWidth; // 图片宽度
	private int imageHeight; // 图片高度

	/* 资讯链接 */
	private String sinaUrl; // 短链接
	private String sinaOriginalUrl; // 长链接，原微博链接

	/* 状态 */
	private String sinaAppSource; // 应用来源
	/**
	 * Raw string from word_list, stored without splitting.
	 */
	private String wordList;
	private boolean publishStatus; // 发布状态
	private int sinaCntForward; // 转发数
	private int sinaCntComment; // 评论数
	/**
	 * Read from cnt_comment independently of comment_list, so it need not equal the size of
	 * comments.
	 */
	private int cntComment; // 本应用内评论数
	private int cntLike; // 本应用内喜欢数
	private boolean isLike; // 当前用户是否喜欢
	private boolean isRemoved; // 是否已被删除
	/**
	 * Parsed with parseSinaDate, from sina_create_dt in the main constructor or from created_at in
	 * the two-argument one.
	 */
	private Date sinaCreateDate; // 新浪微博的发表时间

	/**
	 * add_dt goes through parseCommentDate and update_dt through parseDate, so each of the three
	 * date keys uses its own parse helper.
	 */
	private Date addDate; // 添加时间
	private Date updateDate; // 更新时间
	/**
	 * Set from the is_favoured key.
	 */
	private boolean isColleted; //是否被收藏

	/**
	 * Top-level share_link only; the share_link inside read_later goes into ReaderLater instead.
	 */
	private String shareLink; // 分享链接

	/* 博文作者 */
	private String sinaUserGender; // 作者的性别

	/* 评论 */
	private List<Comment> comments; // 评论列表
	/* 微博作者 */
	private String sinaUserScreenName; // 微博昵称
	/**
	 * Set from the location key inside sina_user.
	 */
	private String sinaUserLocation;
	private String sinaUserDescription;
	/**
	 * sinaUserProfileUrl and profileImageUrl are both set from profile_image_url.
	 */
	private String sinaUserProfileUrl;
	private String profileImageUrl;
	private int sinaUserFollowers;
	private int sinaUserFriends;
	private int sinaUserStatuses;
	private int sinaUserFavorites;
	private Date sinaUserCreatedAt;
	/**
	 * False unless sina_user carries verified: true.
	 */
	private boolean sinaUserVerified;
	private String sinaUserVerifiedReason;
	/* 稍后阅读 */
	private ReaderLater readerLater;

	public String getSinaUserGender() {
		return sinaUserGender;
	}

	public void setSinaUserGender(String sinaUserGender) {
		this.sinaUserGender = sinaUserGender;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}

	public String getSinaOriginalPic() {
		return sinaOriginalPic;
	}

	public void setSinaOriginalPic(String sinaOriginalPic) {
		this.sinaOriginalPic = sinaOriginalPic;
	}

	public String getSinaMiddlePic() {
		return sinaMiddlePic;
	}

	public void setSinaMiddlePic(String sinaMiddlePic) {
		this.sinaMiddlePic = sinaMiddlePic;
	}

	/**
	 * Fills only id and sinaCreateDate (from created_at); every other field keeps its default.
	 */
	public News(JSONObject jsonNews, boolean isRepost) throws Exception {
		if (!jsonNews.isNull("id"))
			this.id = jsonNews.getLong("id");
		if (!jsonNews.isNull("created_at")) {
			this.sinaCreateDate = parseSinaDate(jsonNews.getString("created_at"));
		}
	}

	/**
	 * A key whose value has the wrong type, such as a non-numeric id, makes getLong, getInt or
	 * getBoolean throw and aborts construction; a missing or null key is never an error.
	 */
	public News(JSONObject jsonNews) throws Exception {

		if (!jsonNews.isNull("id")) {
			this.id = jsonNews.getLong("id");
		}

		if (!jsonNews.isNull("sina_blog_id")) {
			this.sinaBlogId = jsonNews.getLong("sina_blog_id");
		}

		if (!jsonNews.isNull("sina_text")) {
			this.sinaText = jsonNews.getString("sina_text");
		}

		// Read before sina_bmiddle_pic because the middle-size fallback below depends on
		// thumbnailPic.
		if (!jsonNews.isNull("sina_thumbnail_pic")) {
			this.thumbnailPic = jsonNews.getString("sina_thumbnail_pic");
		}

		if (!jsonNews.isNull("sina_bmiddle_pic")) {
			this.sinaMiddlePic = jsonNews.getString("sina_bmiddle_pic");
			// The fallback runs only when sina_bmiddle_pic is present but empty and the thumbnail
			// URL contains "thumbnail". Every occurrence is replaced, so ".../thumbnail/a.jpg"
			// becomes ".../bmiddle/a.jpg". If the key is absent or null, sinaMiddlePic stays null.
			if (TextUtils.isEmpty(sinaMiddlePic) && !TextUtils.isEmpty(thumbnailPic)
					&& thumbnailPic.contains("thumbnail")) {
				sinaMiddlePic = thumbnailPic.replace("thumbnail", "bmiddle");
			}
		}

		if (!jsonNews.isNull("sina_original_pic")) {
			this.sinaOriginalPic = jsonNews.getString("sina_original_pic");
		}
		if (!jsonNews.isNull("image_height")) {
			this.imageHeight = jsonNews.getInt("image_height");
		}
		if (!jsonNews.isNull("image_width")) {
			this.imageWidth = jsonNews.getInt("image_width");
		}
		if (!jsonNews.isNull("sina_url")) {
			this.sinaUrl = jsonNews.getString("sina_url");
		}

		if (!jsonNews.isNull("sina_original_url")) {
			this.sinaOriginalUrl = jsonNews.getString("sina_original_url");
		}

		if (!jsonNews.isNull("sina_app_source")) {
			this.sinaAppSource = jsonNews.getString("sina_app_source");
		}
		if (!jsonNews.isNull("word_list")) {
			this.wordList = jsonNews.getString("word_list");
		}

		if (!jsonNews.isNull("publish_status")) {
			this.publishStatus = jsonNews.getBoolean("publish_status");
		}

		if (!jsonNews.isNull("sina_cnt_forward")) {
			this.sinaCntForward = jsonNews.getInt("sina_cnt_forward");
		}

		if (!jsonNews.isNull("sina_cnt_comment")) {
			this.sinaCntComment = jsonNews.getInt("sina_cnt_comment");
		}

		if (!jsonNews.isNull("cnt_comment")) {
			this.cntComment = jsonNews.getInt("cnt_comment");
		}

		if (!jsonNews.isNull("cnt_like")) {
			this.cntLike = jsonNews.getInt("cnt_like");
		}

		if (!jsonNews.isNull("is_like")) {
			this.isLike = jsonNews.getBoolean("is_like");
		}

		if (!jsonNews.isNull("is_removed")) {
			this.isRemoved = jsonNews.getBoolean("is_removed");
		}

		if (!jsonNews.isNull("sina_create_dt")) {
			this.sinaCreateDate = parseSinaDate(jsonNews.getString("sina_create_dt"));
		}

		// Uses parseCommentDate rather than parseSinaDate or parseDate.
		if (!jsonNews.isNull("add_dt")) {
			this.addDate = parseCommentDate(jsonNews.getString("add_dt"));
		}

		if (!jsonNews.isNull("update_dt")) {
			this.updateDate = parseDate(jsonNews.getString("update_dt"));
		}

		if (!jsonNews.isNull("is_favoured")) {
			this.isColleted = jsonNews.getBoolean("is_favoured");
		}

		if (!jsonNews.isNull("share_link"))
			this.shareLink = jsonNews.getString("share_link");

		// Each read_later subfield that is missing or null becomes an empty string, so ReaderLater
		// gets "" rather than null for it.
		if (!jsonNews.isNull("read_later")) {
			JSONObject jsonReaderLater = jsonNews.getJSONObject("read_later");
			String title = "";
			if (!jsonReaderLater.isNull("title"))
				title = jsonReaderLater.getString("title");
			String text = "";
			if (!jsonReaderLater.isNull("text"))
				text = jsonReaderLater.getString("text");
			String url = "";
			if (!jsonReaderLater.isNull("url"))
				url = jsonReaderLater.getString("url");
			String source = "";
			if (!jsonReaderLater.isNull("source"))
				source = jsonReaderLater.getString("source");

			// This local shadows the field and belongs to the read-later item; this.shareLink is
			// not changed here.
			String shareLink = "";
			if (!jsonReaderLater.isNull("share_link"))
				shareLink = jsonReaderLater.getString("share_link");
			setReaderLater(new ReaderLater(title, text, url, source, shareLink));
		}

		// Builds a new list in array order; an empty array gives an empty list, while an absent
		// key leaves comments null.
		if (!jsonNews.isNull("comment_list")) {
			JSONArray comments = jsonNews.getJSONArray("comment_list");
			List<Comment> commentList = new ArrayList<Comment>();
			for (int i = 0; i < comments.length(); i++) {
				// Each element must be a JSON object; any other value makes the cast throw
				// ClassCastException, which escapes the constructor.
				JSONObject commentJson = (JSONObject) comments.get(i);
				Comment comment = new Comment(commentJson);
				commentList.add(comment);
			}
			setComments(commentList);
		}

		// sina_user is read as a string and then parsed into a JSONObject; a missing, null or
		// empty value skips every author field.
		String sinaUserStr = "";
		if (!jsonNews.isNull("sina_user"))
			sinaUserStr = jsonNews.getString("sina_user");
		if (!TextUtils.isEmpty(sinaUserStr)) {
			// new JSONObject throws JSONException if the string is not valid JSON, aborting the
			// whole constructor.
			JSONObject userJson = new JSONObject(jsonNews.getString("sina_user"));
			if (!userJson.isNull("id")) {
				this.sinaUserId = userJson.getLong("id");
			}

			if (!userJson.isNull("screen_name")) {
				this.sinaUserName = userJson.getString("screen_name");
			}

			if (!userJson.isNull("gender")) {
				String gender = userJson.getString("gender");
				// Only "m" maps to 男; any other present value, including an empty string, maps to
				// 女.
				if ("m".equals(gender)) {
					setSinaUserGender("男");
				} else {
					setSinaUserGender("女");
				}
			}

			if (!userJson.isNull("screen_name")) {
				this.sinaUserScreenName = userJson.getString("screen_name");
			}

			if (!userJson.isNull("location")) {
				this.sinaUserLocation = userJson.getString("location");
			}

			if (!userJson.isNull("description")) {
				this.sinaUserDescription = userJson.getString("description");
			}

			if (!userJson.isNull("profile_image_url")) {
				this.sinaUserProfileUrl = userJson.getString("profile_image_url");
			}
			if (!userJson.isNull("profile_image_url")) {
				this.profileImageUrl = userJson.getString("profile_image_url");
			}
			if (!userJson.isNull("location")) {
				this.sinaUserLocation = userJson.getString("location");
			}

			// Each count stays 0 when its key is absent.
			if (!userJson.isNull("followers_count")) {
				this.sinaUserFollowers = userJson.getInt("followers_count");
			}

			if (!userJson.isNull("friends_count")) {
				this.sinaUserFriends = userJson.getInt("friends_count");
			}

			if (!userJson.isNull("statuses_count")) {
				this.sinaUserStatuses = userJson.getInt("statuses_count");
			}

			if (!userJson.isNull("favourites_count")) {
				this.sinaUserFavorites = userJson.getInt("favourites_count");
			}

			if (!userJson.isNull("verified")) {
				this.sinaUserVerified = userJson.getBoolean("verified");
			}

			if (!userJson.isNull("verified_reason")) {
				this.sinaUserVerifiedReason = userJson.getString("verified_reason");
			}
		}

	}

	/**
	 * Runs every element of the required list array through the main constructor, in order.
	 * Optional paging keys default to 0 and sincetime to an empty string. Any failure, including a
	 * missing list, is rethrown wrapped in a plain Exception whose cause is the original.
	 */
	public static NewsWapper constructWapperNews(JSONObject json) throws Exception {
		try {
			JSONArray newsArr = json.getJSONArray("list");
			int size = newsArr.length();
			List<News> newss = new ArrayList<News>();
			for (int i = 0; i < size; i++) {
				newss.add(new News(newsArr.getJSONObject(i)));
			}

			// If neither page nor p is present, p stays 0.
			int p = 0;
			int totalpage = 0;
			int searchid = 0;
			int totalcount = 0;
			// "p" takes precedence over "page" when both are present
			if (!json.isNull("page"))
				p = json.getInt("page");
			if (!json.isNull("p"))
				p = json.getInt("p");

			if (!json.isNull("totalpage"))
				totalpage = json.getInt("totalpage");
			if (!json.isNull("searchid"))
				searchid = json.getInt("searchid");

			if (!json.isNull("totalcount"))
				totalcount = json.getInt("totalcount");

			String sincetime = "";
			if (!json.isNull("sincetime"))
				sincetime = json.getString("sincetime");
			// NewsWapper takes searchid before totalpage, the reverse of the order the locals are
			// declared in; keep that order when editing the call.
			NewsWapper newsWap = new NewsWapper(p, searchid, totalpage, totalcount, newss, sincetime);
			return newsWap;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * Like constructWapperNews, except p, totalpage and searchid are required and the page key is
	 * not read. If any required key is missing, getInt throws and the call fails with a wrapped
	 * Exception. Only totalcount and sincetime are optional.
	 */
	public static NewsWapper constructWapperCollectionNews(JSONObject json) throws Exception {
		try {
			JSONArray newsArr = json.getJSONArray("list");
			int size = newsArr.length();
			List<News> newss = new ArrayList<News>();
			for (int i = 0; i < size; i++) {
				newss.add(new News(newsArr.getJSONObject(i)));
			}

			int p = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			int totalcount = 0;
			if (!json.isNull("totalcount"))
				totalcount = json.getInt("totalcount");
			String sincetime = "";
			if (!json.isNull("sincetime"))
				sincetime = json.getString("sincetime");
			NewsWapper newsWap = new NewsWapper(p, searchid, totalpage, totalcount, newss, sincetime);
			return newsWap;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSinaBlogId() {
		return sinaBlogId;
	}

	public void setSinaBlogId(long sinaBlogId) {
		this.sinaBlogId = sinaBlogId;
	}

	public long getSinaUserId() {
		return sinaUserId;
	}

	public void setSinaUserId(long sinaUserId) {
		this.sinaUserId = sinaUserId;
	}

	public String getSinaText() {
		return sinaText;
	}

	public void setSinaText(String sinaText) {
		this.sinaText = sinaText;
	}

	public String getSinaUserName() {
		return sinaUserName;
	}

	public void setSinaUserName(String sinaUserName) {
		this.sinaUserName = sinaUserName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public String getThumbnailPic() {
		return thumbnailPic;
	}

	public void setThumbnailPic(String thumbnailPic) {
		this.thumbnailPic = thumbnailPic;
	}

	public String getSinaUrl() {
		return sinaUrl;
	}

	public void setSinaUrl(String sinaUrl) {
		this.sinaUrl = sinaUrl;
	}

	public String getSinaOriginalUrl() {
		return sinaOriginalUrl;
	}

	public void setSinaOriginalUrl(String sinaOriginalUrl) {
		this.sinaOriginalUrl = sinaOriginalUrl;
	}

	public String getSinaAppSource() {
		return sinaAppSource;
	}

	public void setSinaAppSource(String sinaAppSource) {
		this.sinaAppSource = sinaAppSource;
	}

	public String getWordList() {
		return wordList;
	}

	public void setWordList(String wordList) {
		this.wordList = wordList;
	}

	public boolean isPublishStatus() {
		return publishStatus;
	}

	public void setPublishStatus(boolean publishStatus) {
		this.publishStatus = publishStatus;
	}

	public int getSinaCntForward() {
		return sinaCntForward;
	}

	public void setSinaCntForward(int sinaCntForward) {
		this.sinaCntForward = sinaCntForward;
	}

	public int getSinaCntComment() {
		return sinaCntComment;
	}

	public void setSinaCntComment(int sinaCntComment) {
		this.sinaCntComment = sinaCntComment;
	}

	public int getCntComment() {
		return cntComment;
	}

	public void setCntComment(int cntComment) {
		this.cntComment = cntComment;
	}

	public boolean isRemoved() {
		return isRemoved;
	}

	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}

	public Date getSinaCreateDate() {
		return sinaCreateDate;
	}

	public void setSinaCreateDate(Date sinaCreateDate) {
		this.sinaCreateDate = sinaCreateDate;
	}

	public Date getAddDate() {
		return addDate;
	}

	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getSinaUserScreenName() {
		return sinaUserScreenName;
	}

	public void setSinaUserScreenName(String sinaUserScreenName) {
		this.sinaUserScreenName = sinaUserScreenName;
	}

	public String getSinaUserLocation() {
		return sinaUserLocation;
	}

	public void setSinaUserLocation(String sinaUserLocation) {
		this.sinaUserLocation = sinaUserLocation;
	}

	public String getSinaUserDescription() {
		return sinaUserDescription;
	}

	public void setSinaUserDescription(String sinaUserDescription) {
		this.sinaUserDescription = sinaUserDescription;
	}

	public String getSinaUserProfileUrl() {
		return sinaUserProfileUrl;
	}

	public void setSinaUserProfileUrl(String sinaUserProfileUrl) {
		this.sinaUserProfileUrl = sinaUserProfileUrl;
	}

	public int getSinaUserFollowers() {
		return sinaUserFollowers;
	}

	public void setSinaUserFollowers(int sinaUserFollowers) {
		this.sinaUserFollowers = sinaUserFollowers;
	}

	public int getSinaUserFriends() {
		return sinaUserFriends;
	}

	public void setSinaUserFriends(int sinaUserFriends) {
		this.sinaUserFriends = sinaUserFriends;
	}

	public int getSinaUserStatuses() {
		return sinaUserStatuses;
	}

	public void setSinaUserStatuses(int sinaUserStatuses) {
		this.sinaUserStatuses = sinaUserStatuses;
	}

	public int getSinaUserFavorites() {
		return sinaUserFavorites;
	}

	public void setSinaUserFavorites(int sinaUserFavorites) {
		this.sinaUserFavorites = sinaUserFavorites;
	}

	public Date getSinaUserCreatedAt() {
		return sinaUserCreatedAt;
	}

	public void setSinaUserCreatedAt(Date sinaUserCreatedAt) {
		this.sinaUserCreatedAt = sinaUserCreatedAt;
	}

	public boolean isSinaUserVerified() {
		return sinaUserVerified;
	}

	public void setSinaUserVerified(boolean sinaUserVerified) {
		this.sinaUserVerified = sinaUserVerified;
	}

	public String getSinaUserVerifiedReason() {
		return sinaUserVerifiedReason;
	}

	public void setSinaUserVerifiedReason(String sinaUserVerifiedReason) {
		this.sinaUserVerifiedReason = sinaUserVerifiedReason;
	}

	public boolean isColleted() {
		return isColleted;
	}

	public void setColleted(boolean isColleted) {
		this.isColleted = isColleted;
	}

	/**
	 * Returns the stored list itself, or null when comment_list was absent.
	 */
	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * Null unless the JSON carried a read_later object.
	 */
	public ReaderLater getReaderLater() {
		return readerLater;
	}

	public void setReaderLater(ReaderLater readerLater) {
		this.readerLater = readerLater;
	}

	public int getCntLike() {
		return cntLike;
	}

	public void setCntLike(int cntLike) {
		this.cntLike = cntLike;
	}

	/**
	 * Set from is_like. setLike and setCntLike are independent, so toggling a like changes the
	 * count only if setCntLike is also called.
	 */
	public boolean isLike() {
		return isLike;
	}

	public void setLike(boolean isLike) {
		this.isLike = isLike;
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

}
