/*
 * Parses one expo home entry from JSON, and constructWapperExpoItem turns a response's expo_item
 * array into a list of them. That method reads no fields of its own instance, so any instance can
 * call it, including one made by the no-argument constructor.
 */
package com.dravivex.mamaweibao.expo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entry of the expo home page; its type says what it opens.
 */
public class ExpoItem implements Serializable {

	private static final long serialVersionUID = -4873326207469718255L;

	private String id;
	private String name;
	private String icon;
	private String type;
	private String link;
	private boolean isNew;

	public ExpoItem() {
	}

	public ExpoItem(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getString("id");
		}
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("icon")) {
			icon = json.getString("icon");
		}
		if (!json.isNull("type")) {
			type = json.getString("type");
		}
		if (!json.isNull("link")) {
			link = json.getString("link");
		}
		// is_new defaults to false when it is absent or null.
		if (!json.isNull("is_new")) {
			isNew = json.getBoolean("is_new");
		}
	}

	/**
	 * Returns a plain list, not a wrapper. A missing expo_item key or a non-object element makes
	 * it throw, and the error is rethrown as an Exception whose cause is the original.
	 */
	public List<ExpoItem> constructWapperExpoItem(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("expo_item");
			List<ExpoItem> items = new ArrayList<ExpoItem>();
			for (int i = 0; i < array.length(); i++) {
				items.add(new ExpoItem(array.getJSONObject(i)));
			}
			return items;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getType() {
		return type;
	}

	public String getLink() {
		return link;
	}

	public boolean isNew() {
		return isNew;
	}
}
