/*
 * Builds brand category records from JSON and collects them into a VendorCategoryWapper, printing
 * and swallowing parse errors instead of throwing.
 */
package com.dravivex.mamaweibao.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌分类对象
 * 
 */
public class VendorCategory {
	private int cid;
	private String cname;
	private String cicon;
	private String ctype;
	private String clink;

	/**
	 * All five keys are required and are read in the order id, name, icon, type, link. The first
	 * missing or mistyped one stops parsing, so later fields stay 0 or null while the object is
	 * still created. Example: without "icon", cid and cname are set but cicon, ctype and clink
	 * stay null.
	 */
	public VendorCategory(JSONObject jsonObject) {
		try {
			cid = jsonObject.getInt("id");
			cname = jsonObject.getString("name");
			cicon = jsonObject.getString("icon");
			ctype = jsonObject.getString("type");
			clink = jsonObject.getString("link");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when "category_list" is absent or JSON null, or on any exception while
	 * iterating; an empty array gives a wrapper around an empty list.
	 */
	public static VendorCategoryWapper constructWapperVendorCategory(
			JSONObject jsonObject) {
		VendorCategoryWapper wapper = null;
		try {

			JSONArray jsonArray = null;
			if (!jsonObject.isNull("category_list"))
				jsonArray = jsonObject.getJSONArray("category_list");

			if (jsonArray != null) {
				int size = jsonArray.length();
				List<VendorCategory> categories = new ArrayList<VendorCategory>(
						size);

				for (int i = 0; i < size; i++) {
					VendorCategory category = new VendorCategory(
							jsonArray.getJSONObject(i));
					categories.add(category);
				}
				wapper = new VendorCategoryWapper(categories);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wapper;
	}

	public int getCid() {
		return cid;
	}

	public String getCname() {
		return cname;
	}

	public String getCicon() {
		return cicon;
	}

	public String getCtype() {
		return ctype;
	}

	public String getClink() {
		return clink;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public void setCicon(String cicon) {
		this.cicon = cicon;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public void setClink(String clink) {
		this.clink = clink;
	}

}
