/*
 * Immutable page of comments plus the values a caller needs to ask for more: page number, total
 * pages, search id and since time.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of article or weibao comments with its paging state.
 */
public class CommentWapper {
	private List<Comment> comments;
	private int page;
	private int totalPage;
	private int searchId;
	private String sinceTime;

	/**
	 * The list is stored as passed, so later changes to it show through getComments.
	 */
	public CommentWapper(List<Comment> comments, int page, int totalpage, int searchid, String sincetime) {
		this.comments = comments;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}

	public List<Comment> getComments() {
		return comments;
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

	public String getSinceTime() {
		return sinceTime;
	}
}
