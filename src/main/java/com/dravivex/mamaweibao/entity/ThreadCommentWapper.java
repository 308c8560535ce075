/*
 * Holds one page of ThreadComment results with page number, total pages, search id and sincetime,
 * as built by ThreadComment.constructWapperComment.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

public class ThreadCommentWapper {
	private List<ThreadComment>	comments;
	int							page;
	int							totalPage;
	int							searchId;
	String sinceTime;
	
	
	/**
	 * totalpage comes before searchid in the argument order; sincetime is an empty string when the
	 * response had none.
	 */
	public ThreadCommentWapper(List<ThreadComment> comments, int page, int totalpage, int searchid, String sincetime) {
		this.comments = comments;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}
	

	public List<ThreadComment> getComments() {
		return this.comments;
	}
	

	public int getPage() {
		return this.page;
	}
	

	public int getTotalPage() {
		return this.totalPage;
	}
	

	public int getSearchId() {
		return this.searchId;
	}
	

	public String getSinceTime() {
		return this.sinceTime;
	}
	

	public void setComments(List<ThreadComment> comments) {
		this.comments = comments;
	}
	

	public void setPage(int page) {
		this.page = page;
	}
	

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	

	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}
	

	public void setSinceTime(String sinceTime) {
		this.sinceTime = sinceTime;
	}
}
