/*
 * Holds one page of parsed tweets together with the paging values from the same response: current
 * page, page count, total item count, a search id and a since-time string. It only stores and
 * returns what it is given.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

public class TweetWapper {

	private List<Tweet> tweets;
	private int page;
	private int totalPage;
	private int searchId;
	private int totalSize;
	private String sinceTime;
	
	/**
	 * Parameters come in the order page, totalpage, totalsize, searchid, so totalsize precedes
	 * searchid here even though the fields are declared the other way round.
	 */
	public TweetWapper(List<Tweet> tweets, int page, int totalpage, int totalsize, int searchid, String sincetime) {
		super();
		this.tweets = tweets;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.totalSize = totalsize;
		this.sinceTime = sincetime;
	}

	public List<Tweet> getTweets() {
		return tweets;
	}

	public int getPage() {
		return page;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getSearchId() {
		return searchId;
	}

	public int getTotalSize() {
		return totalSize;
	}
	

	public String getSinceTime() {
		return sinceTime;
	}

	public void setTweets(List<Tweet> tweets) {
		this.tweets = tweets;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setTotalPage(int totalpage) {
		this.totalPage = totalpage;
	}

	public void setSearchId(int searchid) {
		this.searchId = searchid;
	}

	public void setTotalSize(int totalsize) {
		this.totalSize = totalsize;
	}

	public void setSinceTime(String sincetime) {
		this.sinceTime = sincetime;
	}
		
}
