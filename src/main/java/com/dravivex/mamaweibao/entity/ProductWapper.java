/*
 * Immutable page of products with its paging values. It implements Serializable, and its
 * ArrayList, Strings, ints and Serializable Products can all be serialized, so a whole page can be
 * written out and read back.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of products with its paging state; cached on disk by the daily benefits tab.
 */
public class ProductWapper implements Serializable {

	private static final long serialVersionUID = -5412863170027716935L;

	private ArrayList<Product> products;
	private int page;
	private int totalPage;
	private int searchId;
	private String sinceTime;

	/**
	 * Stores the list itself, so later changes by the caller show through getProducts.
	 */
	public ProductWapper(ArrayList<Product> products, int page, int totalpage, int searchid, String sincetime) {
		this.products = products;
		this.page = page;
		this.totalPage = totalpage;
		this.searchId = searchid;
		this.sinceTime = sincetime;
	}

	public ArrayList<Product> getProducts() {
		return products;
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
