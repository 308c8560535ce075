/*
 * Immutable page of the user's messages with its page number, total pages, search id and
 * since-time string, all set once in the constructor.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of the user's messages with its paging state.
 */
public class MyMessageWapper {
	private List<MyMessage> messages;
	private int page;
	private int totalPage;
	private int searchId;
	private String sinceTime;

	/**
	 * Stores the passed list itself, so edits made later by whoever built it are visible through
	 * getMessages.
	 */
	public MyMessageWapper(List<MyMessage> messages, int page, int totalpage, int searchid, String sincetime) {
		this.messages = messages;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}

	public List<MyMessage> getMessages() {
		return messages;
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
