/*
 * Holds one page of product feedback results with its paging values: current page, total pages, a
 * search id and a since-time string. Values come in through the constructor or setters and go out
 * through getters, with no parsing or checks.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductFeedbackWapper implements Serializable {
	private static final long serialVersionUID = -4190416628126116274L;
	/**
	 * Stored as given, not copied, so a caller that changes the list changes this wrapper's
	 * contents.
	 */
	ArrayList<ProductFeedback> feedbacks;
	int page;
	int totalPage;
	int searchId;
	String sinceTime;

	public ProductFeedbackWapper(ArrayList<ProductFeedback> feedbacks, int page, int totalPage, int searchId, String sinceTime) {
		this.feedbacks = feedbacks;
		this.page = page;
		this.totalPage = totalPage;
		this.searchId = searchId;
		this.sinceTime = sinceTime;
	}

	public ArrayList<ProductFeedback> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(ArrayList<ProductFeedback> feedbacks) {
		this.feedbacks = feedbacks;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getSearchId() {
		return searchId;
	}

	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}

	public String getSinceTime() {
		return sinceTime;
	}

	public void setSinceTime(String sinceTime) {
		this.sinceTime = sinceTime;
	}

}
