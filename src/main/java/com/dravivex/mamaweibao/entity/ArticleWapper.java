/*
 * Carries one page of articles together with its paging counters and optional search details, as
 * produced by Article's two factory methods. The six-argument constructor serves plain lists; the
 * eight-argument one also records the group title and id. Search type, status, tip message and
 * authorOrTopicId are not constructor arguments and are filled through setters afterwards, so they
 * stay null, false or 0 when the response lacks them.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Description:用于封装article 响应的数据.
 */
public class ArticleWapper implements Serializable{

	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = -6363487815225745223L;
	
	// 所有文章集合
	private List<Article> articles;
	
	private int page;//页数
	private int totalPage;//总页数
	/**
	 * Copied from the response's searchid; this class does not interpret it.
	 */
	private int searchId;
	private int totalSize;//总文章数
	/**
	 * Set only by the factories when the list object carries an id key.
	 */
	private int authorOrTopicId;
	private String sinceTime;//最后刷新时间
	private String searchType;//搜索类型
	
	private boolean searchStatus;//搜索状态
	
	private String searchTipMessage;//搜索提示信息
	
	private String title; //话题头部信息，来自合集
	private int id;//话题头部信息，来自合集
	

	/**
	 * Leaves title null and id 0; the list is stored as given, not copied.
	 */
	public ArticleWapper(List<Article> articles, int page,int totalpage,int totalsize,int searchid,String sincetime){
		this.articles = articles;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.totalSize = totalsize;
		this.sinceTime = sincetime;
	}
	/**
	 * Same as the six-argument constructor plus the group header title and id.
	 */
	public ArticleWapper(List<Article> articles, int page,int totalpage,int totalsize,int searchid,String sincetime,String title,int id){
		this.articles = articles;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.totalSize = totalsize;
		this.sinceTime = sincetime;
		this.title = title;
		this.id = id;
	}
	
	public List<Article> getArticles() {
		return articles;
	}

	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}
	public int getAuthorOrTopicId() {
		return authorOrTopicId;
	}
	public void setAuthorOrTopicId(int authorOrTopicId) {
		this.authorOrTopicId = authorOrTopicId;
	}
	public String getSearchType() {
		return searchType;
	}
	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}
	public boolean isSearchStatus() {
		return searchStatus;
	}
	public void setSearchStatus(boolean searchStatus) {
		this.searchStatus = searchStatus;
	}
	public String getSearchTipMessage() {
		return searchTipMessage;
	}
	public void setSearchTipMessage(String searchTipMessage) {
		this.searchTipMessage = searchTipMessage;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	public int getSearchId() {
		return searchId;
	}
	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	public String getSinceTime() {
		return sinceTime;
	}
	public void setSinceTime(String sinceTime) {
		this.sinceTime = sinceTime;
	}
	public String getTitle() {
		return title;
	}
	public int getId() {
		return id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setId(int id) {
		this.id = id;
	}
}
