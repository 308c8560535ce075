/*
 * Parses the server's hot keyword list: constructWapperKeyword reads the keyword array and builds
 * one SearchKeyword per element, in order.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A hot search keyword offered on the search screen.
 */
public class SearchKeyword implements Serializable {

	private static final long serialVersionUID = 5092667137440513338L;

	private String keyWord;

	/**
	 * Unlike most entities here, the word key is required: a missing word throws, which makes the
	 * whole constructWapperKeyword call fail.
	 */
	private SearchKeyword(JSONObject json) throws Exception {
		keyWord = json.getString("word");
	}

	public static SearchKeywordWapper constructWapperKeyword(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("keyword");
			List<SearchKeyword> keywords = new ArrayList<SearchKeyword>();
			for (int i = 0; i < array.length(); i++) {
				keywords.add(new SearchKeyword(array.getJSONObject(i)));
			}
			return new SearchKeywordWapper(keywords);
		} catch (Exception e) {
			// The exception is rewrapped so callers only see Exception, with the original as its
			// cause.
			throw new Exception(e);
		}
	}

	public String getKeyWord() {
		return keyWord;
	}
}
