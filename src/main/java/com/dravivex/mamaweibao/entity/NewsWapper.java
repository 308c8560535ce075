/*
 * Holds one page of weibao items and, during construction, scans them once to record the highest
 * and lowest item ids; getNewss and getWeibaos return the same list.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of weibao items with its paging state; maxId and sinceId are the highest and lowest item ids of the page (0 when it is empty).
 */
public class NewsWapper implements Serializable {

	private static final long serialVersionUID = -2381906427815562240L;

	private List<News> newss;
	private int page;
	private int searchId;
	private int totalPage;
	private int totalCount;
	private String sinceTime;
	private int maxId;
	private int sinceId;

	/**
	 * newss must be non-null, because the constructor calls size() on it.
	 */
	public NewsWapper(int page, int searchid, int totalpage, int totalcount, List<News> newss, String sincetime) {
		this.page = page;
		this.searchId = searchid;
		this.totalPage = totalpage;
		this.totalCount = totalcount;
		this.newss = newss;
		this.sinceTime = sincetime;
		// Both bounds are seeded from the first item (i == 0) so that the field default of 0
		// cannot win. For ids 7, 12 and 3 the loop ends with maxId 12 and sinceId 3, and an empty
		// list leaves both at 0.
		for (int i = 0; i < newss.size(); i++) {
			int id = (int) newss.get(i).getId();
			if (i == 0 || id > maxId) {
				maxId = id;
			}
			if (i == 0 || id < sinceId) {
				sinceId = id;
			}
		}
	}

	public List<News> getNewss() {
		return newss;
	}

	public List<News> getWeibaos() {
		return newss;
	}

	public int getPage() {
		return page;
	}

	public int getSearchId() {
		return searchId;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getSinceTime() {
		return sinceTime;
	}

	public int getMaxId() {
		return maxId;
	}

	public int getSinceId() {
		return sinceId;
	}
}
