/*
 * Immutable page of timeline items with the values used to fetch more: current page, total pages,
 * search id and since time.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of timeline items with its paging state.
 */
public class MyDynamicWapper {
	private List<Dynamic> dynamics;
	private int page;
	private int totalPage;
	private int searchId;
	private String sinceTime;

	/**
	 * The list reference is kept as given, not copied, so the caller and this holder share it.
	 */
	public MyDynamicWapper(List<Dynamic> dynamics, int page, int totalpage, int searchid, String sincetime) {
		this.dynamics = dynamics;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}

	public List<Dynamic> getDynamics() {
		return dynamics;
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
