/*
 * Holds one advertisement parsed from JSON and, through constructWapperAd, a list of such ads read
 * from an adlist array. Parsing is lenient: absent or null keys leave defaults, and a
 * JSONException is printed and swallowed, so an ad may be only partially filled.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * 广告是否可关闭
	 */
	private boolean canClose;
	private int id;
	/**
	 * 广告超链接地址
	 */
	private String url;
	/**
	 * 广告的类型
	 */
	private int type;
	/**
	 * 广告图片
	 */
	private String img;
	/**
	 * 广告数据集合
	 */
	private List<Ad> ads;
	/**
	 * 广告标题
	 */
	private String title;
	
	private AdBody body;

	public Ad() {
	}
	
	/**
	 * A null object yields an ad with all defaults; on a JSON type error the fields parsed before
	 * the failing key keep their values.
	 */
	public Ad(JSONObject jsonObject){
		if(jsonObject != null){
			try {
				if(!jsonObject.isNull("canclose")){
					canClose = jsonObject.getBoolean("canclose");
				}
				if(!jsonObject.isNull("id")){
					id = jsonObject.getInt("id");
				}
				// The link key is stored as url.
				if(!jsonObject.isNull("link")){
					url = jsonObject.getString("link");
				}
				if(!jsonObject.isNull("type")){
					type = jsonObject.getInt("type");
				}
				if(!jsonObject.isNull("img")){
					img = jsonObject.getString("img");
				}
				if(!jsonObject.isNull("body")){
					body = new AdBody(jsonObject.getJSONObject("body"));
				}
				if(!jsonObject.isNull("title")){
					title = jsonObject.getString("title");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the constructor, this throws if adlist is missing; it replaces ads with a new list
	 * holding one Ad per element in order, and returns that same list. An empty array gives an
	 * empty list.
	 */
	public List<Ad> constructWapperAd(JSONObject object) throws JSONException{
		JSONArray jsonArray = object.getJSONArray("adlist");
		int size = jsonArray.length();
		ads = new ArrayList<Ad>();
		for (int i = 0; i < size; i++) {
			ads.add(new Ad(jsonArray.getJSONObject(i)));
		}
		return ads;
	}

	public boolean isCanClose() {
		return canClose;
	}

	public void setCanClose(boolean canClose) {
		this.canClose = canClose;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String link) {
		this.url = link;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public List<Ad> getAds() {
		return ads;
	}

	
	public String getTitle() {
		return title;
	}

	public AdBody getBody() {
		return body;
	}

	public void setAds(List<Ad> ads) {
		this.ads = ads;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(AdBody body) {
		this.body = body;
	}

	@Override
	public String toString() {
		// Only id and image are shown, e.g. adid:7 adimg:null when img was absent.
		return "adid:"+getId()+" adimg:"+getImg();
	}
	
	
}
