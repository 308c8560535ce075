/*
 * Turns one article JSON object into an Article, and turns paged list responses into ArticleWapper
 * objects through two static factories. The constructor reads each field only when its key is
 * present and non-null, leaving Java defaults otherwise, except publishTime, which always gets a
 * value. The factories build every Article of a list array through that constructor, read paging
 * data that must be present, and copy optional search metadata into the wrapper. Both rethrow any
 * failure wrapped in a plain Exception.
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
 * 文章实体类
 */
public class Article extends BaseEntity implements Serializable{

	private static final long serialVersionUID = -4285737201504217095L;
	private long articleId;
	private Author author;
	private String title;
	private String source;
	/**
	 * cntShare is not filled by the JSON constructor; it stays 0 until setCntShare.
	 */
	private int cntShare;
	private int type;
	private int cntComments;
	private int cntLike;
	private String tags;
	private boolean isLike;//是否已经喜欢
	private boolean isFav;//是否收藏
	private String imgUrl;
	private String originalUrl;
	private String shareLink;
	private String shareAbstract;
	private Date publishTime;
	private String content;
	/**
	 * authorId is not filled from JSON either and is separate from the author object.
	 */
	private int authorId;
	private boolean isVideo;
	private Video video;
	private String displayDate;
	/**
	 * 标识内容是否已经过期
	 */
	private boolean isRemove = false;
	/** 刷新地址 、文章统计信息 */
	private String lastUp;
	private String countInfo;
	
	/**
	 * Stays null when the response has no image_urls, so readers must check for null rather than
	 * an empty list.
	 */
	private ArrayList<ImageBean> imgs;
	private int imageHeight;//图片的真实高
	private int imageWidth;//图片的真实宽
	
	/**
	 * Errors from the nested Author, Video and ImageBean constructors or from a wrongly typed
	 * value propagate out, so one bad article fails the whole list being built.
	 */
	public Article(JSONObject jsonObject)throws Exception{
		if(!jsonObject.isNull("id")){
			articleId = jsonObject.getLong("id");
		}
		if(!jsonObject.isNull("author")){
			author = new Author(jsonObject.getJSONObject("author"));
		}
		
		if(!jsonObject.isNull("title")){
			title = jsonObject.getString("title");
		}
		
		if(!jsonObject.isNull("article_source")){
			source = jsonObject.getString("article_source");
		}
		
		if(!jsonObject.isNull("type")){
			type = jsonObject.getInt("type");
		}
		
		if(!jsonObject.isNull("cnt_comments")){
			cntComments = jsonObject.getInt("cnt_comments");
		}
		
		if(!jsonObject.isNull("cnt_like")){
			cntLike = jsonObject.getInt("cnt_like");
		}
		
		if(!jsonObject.isNull("isfavorite")){
			isFav = jsonObject.getBoolean("isfavorite");
		}
		
		if(!jsonObject.isNull("is_like")){
			isLike = jsonObject.getBoolean("is_like");
		}
		
		if(!jsonObject.isNull("tags")){
			tags = jsonObject.getString("tags");
		}
		
		if(!jsonObject.isNull("imgurl")){
			imgUrl = jsonObject.getString("imgurl");
		}
		
		if(!jsonObject.isNull("sharelink")){
			shareLink = jsonObject.getString("sharelink");
		}
	
		// abstract feeds both shareAbstract here and content below, so the two start equal.
		if(!jsonObject.isNull("abstract")){
			shareAbstract = jsonObject.getString("abstract");
		}
		
		if(!jsonObject.isNull("original_url")){
			originalUrl = jsonObject.getString("original_url");
		}
		
		// A missing, null or empty publish_dt falls back to the current time; a non-empty one goes
		// through parseDate from BaseEntity.
		if(!jsonObject.isNull("publish_dt")){
			String publishdate = jsonObject.getString("publish_dt");
			if(!TextUtils.isEmpty(publishdate))
				publishTime = this.parseDate(publishdate);
			else
				publishTime = new Date();
		}else{
			publishTime = new Date();
		}
	
		if(!jsonObject.isNull("abstract")){
			content = jsonObject.getString("abstract");
		}
		
		if(!jsonObject.isNull("isremoved")){
			isRemove = jsonObject.getBoolean("isremoved");
		}
		
		if(!jsonObject.isNull("isvideo")){
			isVideo = jsonObject.getBoolean("isvideo");
		}
		
		if(!jsonObject.isNull("video")){
			video = new Video(jsonObject.getJSONObject("video"));
		}
		
		if(!jsonObject.isNull("lastup")){
			lastUp = jsonObject.getString("lastup");
		}
		
		if(!jsonObject.isNull("countinfo")){
			countInfo = jsonObject.getString("countinfo");
		}
		
		// Images are added in array order, one ImageBean per element; an empty array gives an
		// empty list, not null.
		if(!jsonObject.isNull("image_urls")){
			JSONArray image_urlsArray = jsonObject.getJSONArray("image_urls");
			imgs = new ArrayList<ImageBean>();
			for (int i = 0; i < image_urlsArray.length(); i++) {
				JSONObject object = image_urlsArray.getJSONObject(i);
				ImageBean imageBean = new ImageBean(object);
				imgs.add(imageBean);
			}
		}
		if (!jsonObject.isNull("image_height")) {
			imageHeight = jsonObject.getInt("image_height");
		}
		if (!jsonObject.isNull("image_width")) {
			imageWidth = jsonObject.getInt("image_width");
		}
		if (!jsonObject.isNull("display_date")) {
			displayDate = jsonObject.getString("display_date");
		}
	}
	
	/**
	 * list, p, totalpage and searchid are required, while sincetime defaults to an empty string
	 * and totalcount to 0. For example {list:[a,b], p:1, totalpage:3, searchid:0} yields two
	 * articles, page 1, totalPage 3, totalSize 0 and an empty sinceTime.
	 */
	public static ArticleWapper constructWapperArticle(JSONObject object) throws Exception {
		try {
			JSONArray array = object.getJSONArray("list");
			int size = array.length();
			List<Article> articles = new ArrayList<Article>();
			for (int i = 0; i < size; i++) {
				// Each element must be an object; array order is kept in articles.
				articles.add(new Article(array.getJSONObject(i)));
			}
			int page = object.getInt("p");
			int totalpage = object.getInt("totalpage");
			int searchid = object.getInt("searchid");
			String sincetime = "";
			if(!object.isNull("sincetime")){
				sincetime = object.getString("sincetime");
			}
			int totalsize = 0;
			if(!object.isNull("totalcount")){
				totalsize = object.getInt("totalcount");
			}
			ArticleWapper articleWapper = new ArticleWapper(articles, page,
					totalpage,totalsize ,searchid,sincetime);
			// Optional search metadata is set after construction because the constructors do not
			// take it; absent keys leave null, false or 0.
			if(!object.isNull("id")){
				articleWapper.setAuthorOrTopicId(object.getInt("id"));
			}
			
			if(!object.isNull("type")){
				articleWapper.setSearchType(object.getString("type"));
			}
			
			if(!object.isNull("status")){
				articleWapper.setSearchStatus(object.getBoolean("status"));
			}
			
			if(!object.isNull("message")){
				articleWapper.setSearchTipMessage(object.getString("message"));
			}
			return articleWapper;
		} catch (Exception e) {
			// Any failure, including JSONException, is rethrown wrapped, so callers see one
			// exception type with the cause kept.
			throw new Exception(e);
		}
	}
	
	/**
	 * Group responses keep title and id at the top level, defaulting to empty and 0, while the
	 * list and paging sit under article_list. The group id becomes the wrapper id, whereas
	 * article_list's own id, if any, goes to authorOrTopicId.
	 */
	public static ArticleWapper constructWapperGroupArticle(JSONObject groupJson) throws Exception {
		try {
			String title = "";
			int id = 0;
			if(!groupJson.isNull("title")){
				title = groupJson.getString("title");
			}
			if(!groupJson.isNull("id")){
				 id = groupJson.getInt("id");
			}
			// getJSONObject throws if article_list is absent, so a group without it fails instead
			// of yielding an empty wrapper.
			JSONObject json = groupJson.getJSONObject("article_list");
			JSONArray array = json.getJSONArray("list");
			int size = array.length();
			List<Article> articles = new ArrayList<Article>();
			for (int i = 0; i < size; i++) {
				articles.add(new Article(array.getJSONObject(i)));
			}
			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			String sincetime = "";
			if(!json.isNull("sincetime")){
				sincetime = json.getString("sincetime");
			}
			int totalsize = 0;
			if(!json.isNull("totalcount")){
				totalsize = json.getInt("totalcount");
			}
			ArticleWapper articleWapper = new ArticleWapper(articles, page,
					totalpage,totalsize ,searchid,sincetime,title,id);
			if(!json.isNull("id")){
				articleWapper.setAuthorOrTopicId(json.getInt("id"));
			}
			if(!json.isNull("type")){
				articleWapper.setSearchType(json.getString("type"));
			}
			if(!json.isNull("status")){
				articleWapper.setSearchStatus(json.getBoolean("status"));
			}
			if(!json.isNull("message")){
				articleWapper.setSearchTipMessage(json.getString("message"));
			}
			return articleWapper;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	public String getShareAbstract() {
		return shareAbstract;
	}
	public void setShareAbstract(String shareabstract) {
		this.shareAbstract = shareabstract;
	}
	/**
	 * isVideo is the flag from isvideo; it is set independently of whether a video object was
	 * parsed.
	 */
	public boolean isVideo() {
		return isVideo;
	}

	/**
	 * Overloaded with setVideo(Video): a boolean argument sets the flag, a Video argument sets the
	 * object.
	 */
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public Video getVideo() {
		return video;
	}
	public void setVideo(Video video) {
		this.video = video;
	}
	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
	public int getAuthorId() {
		return authorId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}
	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public int getCntShare() {
		return cntShare;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCntShare(int cntShare) {
		this.cntShare = cntShare;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getCntComments() {
		return cntComments;
	}
	public void setCntComments(int cntComments) {
		this.cntComments = cntComments;
	}
	public int getCntLike() {
		return cntLike;
	}
	public void setCntLike(int cntLike) {
		this.cntLike = cntLike;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public Date getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRemove() {
		return isRemove;
	}

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public String getLastUp() {
		return lastUp;
	}

	public String getCountInfo() {
		return countInfo;
	}

	public void setLastUp(String lastUp) {
		this.lastUp = lastUp;
	}

	public void setCountInfo(String countInfo) {
		this.countInfo = countInfo;
	}

	public String getDisplayDate() {
		return displayDate;
	}
	
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public boolean isLike() {
		return isLike;
	}

	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}
}
