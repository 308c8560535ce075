/*
 * Parses one expo exhibitor from JSON and, through constructWapperExpoCompany, a server page of
 * them into an ExpoCompanyWrapper. The object constructor is private, so the static method is the
 * only way to build instances. Each field stays null when its key is absent or null.
 */
package com.dravivex.mamaweibao.expo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An exhibitor at the expo: name, logo, brand, products, booth number and web page.
 */
public class ExpoCompany {
	private String companyName;
	private String companyLogo;
	private String companyBrand;
	private String companyProduct;
	private String expoNo;
	private String url;

	private ExpoCompany(JSONObject json) throws Exception {
		if (!json.isNull("company_name")) {
			companyName = json.getString("company_name");
		}
		if (!json.isNull("company_logo")) {
			companyLogo = json.getString("company_logo");
		}
		if (!json.isNull("company_brand")) {
			companyBrand = json.getString("company_brand");
		}
		if (!json.isNull("company_product")) {
			companyProduct = json.getString("company_product");
		}
		if (!json.isNull("expo_no")) {
			expoNo = json.getString("expo_no");
		}
		if (!json.isNull("url")) {
			url = json.getString("url");
		}
	}

	/**
	 * list, p, totalpage and searchid are required, and a missing one throws; totalcount defaults
	 * to 0 and sincetime to an empty string. The JSON's totalcount is passed as the wrapper's
	 * totalsize argument. Every failure is rethrown as a plain Exception with the original as its
	 * cause.
	 */
	public static ExpoCompanyWrapper constructWapperExpoCompany(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("list");
			List<ExpoCompany> companies = new ArrayList<ExpoCompany>();
			// Exhibitors keep the server's order.
			for (int i = 0; i < array.length(); i++) {
				companies.add(new ExpoCompany(array.getJSONObject(i)));
			}
			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			int totalsize = 0;
			if (!json.isNull("totalcount")) {
				totalsize = json.getInt("totalcount");
			}
			String sincetime = "";
			if (!json.isNull("sincetime")) {
				sincetime = json.getString("sincetime");
			}
			return new ExpoCompanyWrapper(companies, page, totalpage, totalsize, searchid, sincetime);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyLogo() {
		return companyLogo;
	}

	public String getCompanyBrand() {
		return companyBrand;
	}

	public String getCompanyProduct() {
		return companyProduct;
	}

	public String getExpoNo() {
		return expoNo;
	}

	public String getUrl() {
		return url;
	}
}
