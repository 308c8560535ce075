/*
 * Immutable holder for one page of author results, filled once through the constructor and read
 * through getters.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * One page of authors with its paging state, title and type.
 */
public class AuthorWapper {
	private List<Author> authors;
	private int page;
	private int totalPage;
	private int totalSize;
	private int searchId;
	private String title;
	private String type;
	private String sinceTime;

	/**
	 * The lower-case parameters map one-to-one onto the fields, and the list is stored as passed
	 * rather than copied.
	 */
	public AuthorWapper(List<Author> authors, int page, int totalpage, int totalsize, int searchid, String title,
			String type, String sincetime) {
		this.authors = authors;
		this.page = page;
		this.totalPage = totalpage;
		this.totalSize = totalsize;
		this.searchId = searchid;
		this.title = title;
		this.type = type;
		this.sinceTime = sincetime;
	}

	public List<Author> getAuthors() {
		return authors;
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

	/**
	 * The value is kept as the server's string, and nothing here parses it.
	 */
	public String getSinceTime() {
		return sinceTime;
	}
}
