/*
 * Parses the expo's exhibitor categories. constructWapperExpoItem reads the list array into
 * ExpoCompanyType objects, which only the private constructor builds, and pairs them with the
 * layout type string.
 */
package com.dravivex.mamaweibao.expo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A category of exhibitors at the expo.
 */
public class ExpoCompanyType implements Serializable {

	private static final long serialVersionUID = -3530164925307746651L;

	/**
	 * The id is read as a string, not an int, unlike the ids of most entities here.
	 */
	private String id;
	private String name;
	private String icon;

	private ExpoCompanyType(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getString("id");
		}
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("icon")) {
			icon = json.getString("icon");
		}
	}

	public static ExpoCompanyTypeWrapper constructWapperExpoItem(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("list");
			List<ExpoCompanyType> types = new ArrayList<ExpoCompanyType>();
			for (int i = 0; i < array.length(); i++) {
				types.add(new ExpoCompanyType(array.getJSONObject(i)));
			}
			// A missing or null type becomes an empty string, which ExpoCompanyTypeWrapper's
			// getType then returns as is.
			String type = "";
			if (!json.isNull("type")) {
				type = json.getString("type");
			}
			return new ExpoCompanyTypeWrapper(types, type);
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
}
