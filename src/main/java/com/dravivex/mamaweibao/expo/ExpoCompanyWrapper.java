/*
 * Holds one page of expo company results with its paging counters, a search id and a since-time
 * string. It is a plain holder with a getter and setter for each field and no logic of its own.
 */
package com.dravivex.mamaweibao.expo;

import java.util.List;

public class ExpoCompanyWrapper {
	
	private List<ExpoCompany> expoCompanies;
	private int page;
	private int totalPage;
	private int totalSize;
	private int searchId;
	private String sinceTime;
	
	/**
	 * Parameters run page, total pages, total size, search id, since-time. They are stored by
	 * name, so that order must be kept by callers.
	 */
	public ExpoCompanyWrapper(List<ExpoCompany> expoCompanies,int page,int totalpage,int totalsize,int searchid,String sincetime) {
		this.expoCompanies=expoCompanies;
		this.page=page;
		this.totalPage=totalpage;
		this.searchId=searchid;
		this.totalSize=totalsize;
		this.sinceTime=sincetime;
	}
	
	public List<ExpoCompany> getExpoCompanies() {
		return expoCompanies;
	}
	public void setExpoCompanies(List<ExpoCompany> expoCompanies) {
		this.expoCompanies = expoCompanies;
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
	public void setTotalPage(int totalpage) {
		this.totalPage = totalpage;
	}
	public int getSearchId() {
		return searchId;
	}
	public void setSearchId(int searchid) {
		this.searchId = searchid;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalsize) {
		this.totalSize = totalsize;
	}
	public String getSinceTime() {
		return sinceTime;
	}
	public void setSinceTime(String sincetime) {
		this.sinceTime = sincetime;
	}

}
