/*
 * Wraps a list of SearchKeyword items, keeping the list reference as given so later changes to it
 * are seen through getKeywords.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

public class SearchKeywordWapper {
	List<SearchKeyword> keywords;

	public SearchKeywordWapper(List<SearchKeyword> keywords) {
		this.keywords = keywords;
	}

	public List<SearchKeyword> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<SearchKeyword> keywords) {
		this.keywords = keywords;
	}
	
}
