/*
 * Immutable page of system messages with current page, total pages, search id and since time, all
 * set once in the constructor and only read afterwards.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of system messages with its paging state.
 */
public class SystemMessageWapper {
	private List<SystemMessage> systemMessages;
	private int page;
	private int totalPage;
	private int searchId;
	private String sinceTime;

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public SystemMessageWapper(List<SystemMessage> systemMessages, int page, int totalpage, int searchid, String sincetime) {
		this.systemMessages = systemMessages;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}

	public List<SystemMessage> getSystemMessages() {
		return systemMessages;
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
