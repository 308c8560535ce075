/*
 * Immutable page of topics with its paging values plus a title and a type string, all set once in
 * the constructor.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of topics with its paging state, title and type.
 */
public class TopicWapper {
	private List<Topic> topics;
	private int page;
	private int totalPage;
	private int searchId;
	private String title;
	private String type;

	/**
	 * The topics list is stored as passed, so the caller and the holder share one list.
	 */
	public TopicWapper(List<Topic> topics, int page, int totalpage, int searchid, String title, String type) {
		this.topics = topics;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.title = title;
		this.type = type;
	}

	public List<Topic> getTopics() {
		return topics;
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

	public String getTitle() {
		return title;
	}
}
