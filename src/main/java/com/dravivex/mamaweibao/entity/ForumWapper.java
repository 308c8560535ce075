/*
 * Holds one page of Forum items together with the paging values that came with it: page number,
 * total pages, search id and since-time text.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.List;

public class ForumWapper implements Serializable {

	private static final long serialVersionUID = 2531039718091978246L;

	private List<Forum> forums;

	private int page;
	private int searchId;
	private int totalPage;
	private String sincetime;

	/**
	 * Takes total pages before search id. Swapping the two still compiles, since both are int.
	 */
	public ForumWapper(List<Forum> forums, int page, int totalpage, int searchid, String sincetime) {
		this.forums = forums;
		this.page = page;
		this.searchId = searchid;
		this.totalPage = totalpage;
		this.sincetime = sincetime;
	}

	/**
	 * Leaves page, total page and search id at 0 and sincetime null, for a list that has no paging
	 * data.
	 */
	public ForumWapper(List<Forum> forums) {
		this.forums = forums;
	}

	public List<Forum> getForums() {
		return forums;
	}

	public void setForums(List<Forum> forums) {
		this.forums = forums;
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

	public void setPage(int page) {
		this.page = page;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}

	public String getSincetime() {
		return sincetime;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}

}
