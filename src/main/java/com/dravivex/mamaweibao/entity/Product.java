/*
 * Parses a trial product or shop item from JSON and, through constructWapper, a whole server page
 * of them into a ProductWapper. Every item field is optional: a missing or null key leaves 0,
 * false or null. The page itself must carry list, p, totalpage and searchid.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trial product or shop item of the daily benefits tab.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 3376614202785409617L;

	private int id;
	private int type;
	private String name;
	private String intro;
	private String imageUrl;
	/**
	 * These are the image dimensions as sent by the server; both stay 0 when absent, so code that
	 * sizes views from them gets 0.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Prices are kept as the server's strings and are not parsed into numbers.
	 */
	private String price;
	private String marketPrice;
	private int status;
	/**
	 * isRequest and isFav come from the keys is_request and is_favorite and default to false.
	 */
	private boolean isRequest;
	private boolean isFav;
	private String url;
	private String shopLink;
	private String submitUrl;
	private String shareLink;
	private String fullContent;

	public Product(JSONObject json) throws Exception {
		if (!json.isNull("id")) {
			id = json.getInt("id");
		}
		if (!json.isNull("type")) {
			type = json.getInt("type");
		}
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("intro")) {
			intro = json.getString("intro");
		}
		if (!json.isNull("image_url")) {
			imageUrl = json.getString("image_url");
		}
		if (!json.isNull("image_width")) {
			imageWidth = json.getInt("image_width");
		}
		if (!json.isNull("image_height")) {
			imageHeight = json.getInt("image_height");
		}
		if (!json.isNull("price")) {
			price = json.getString("price");
		}
		if (!json.isNull("market_price")) {
			marketPrice = json.getString("market_price");
		}
		if (!json.isNull("status")) {
			status = json.getInt("status");
		}
		if (!json.isNull("is_request")) {
			isRequest = json.getBoolean("is_request");
		}
		if (!json.isNull("is_favorite")) {
			isFav = json.getBoolean("is_favorite");
		}
		if (!json.isNull("url")) {
			url = json.getString("url");
		}
		if (!json.isNull("shop_link")) {
			shopLink = json.getString("shop_link");
		}
		if (!json.isNull("submit_url")) {
			submitUrl = json.getString("submit_url");
		}
		if (!json.isNull("share_link")) {
			shareLink = json.getString("share_link");
		}
		if (!json.isNull("full_content")) {
			fullContent = json.getString("full_content");
		}
	}

	/**
	 * The item array is read before the paging keys, so a missing list fails first. p, totalpage
	 * and searchid are required, and a missing one throws; only sincetime is optional, becoming an
	 * empty string. Every failure is rethrown as a plain Exception carrying the original as its
	 * cause.
	 */
	public static ProductWapper constructWapper(JSONObject json) throws Exception {
		try {
			JSONArray array = json.getJSONArray("list");
			ArrayList<Product> products = new ArrayList<Product>();
			// Products keep the server's order, and an empty list gives an empty page.
			for (int i = 0; i < array.length(); i++) {
				products.add(new Product(array.getJSONObject(i)));
			}
			int page = json.getInt("p");
			int totalpage = json.getInt("totalpage");
			int searchid = json.getInt("searchid");
			String sincetime = "";
			if (!json.isNull("sincetime")) {
				sincetime = json.getString("sincetime");
			}
			return new ProductWapper(products, page, totalpage, searchid, sincetime);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getPrice() {
		return price;
	}

	public String getMarketPrice() {
		return marketPrice;
	}

	public int getStatus() {
		return status;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public boolean isFav() {
		return isFav;
	}

	public String getUrl() {
		return url;
	}

	public String getShopLink() {
		return shopLink;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public String getShareLink() {
		return shareLink;
	}

	public String getFullContent() {
		return fullContent;
	}
}
