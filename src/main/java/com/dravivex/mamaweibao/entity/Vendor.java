/*
 * Builds brand records from JSON and collects them into a VendorWapper. Parse errors are printed
 * and swallowed rather than thrown, so callers can get a partly filled Vendor or a null wrapper
 * instead of an exception.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌对象
 * 
 */
public class Vendor implements Serializable {
    
	private static final long serialVersionUID = 1359308286302737726L;
	private int id;
	private String name;
    private String website;
    private String taobao;
    private String logo;
    private int shopcount;
    private String url;
    /**
     * Starts empty, so getBrandCitys returns a list even when city parsing fails.
     */
    private List<BrandCity> brandCitys = new ArrayList<BrandCity>();

    /**
     * Optional keys are read only when present and not JSON null. "city_list" is required; if it
     * is missing, the JSONException skips city parsing and keeps the fields already read, with no
     * cities.
     */
    public Vendor(JSONObject jsonObject) {
    	try {
			if (!jsonObject.isNull("id")) {
				id = jsonObject.getInt("id");
			}
			if (!jsonObject.isNull("name")) {
				name = jsonObject.getString("name");
			}
			if (!jsonObject.isNull("website")) {
				website = jsonObject.getString("website");
			}
			if (!jsonObject.isNull("taobao")) {
				taobao = jsonObject.getString("taobao");
			}
			if(!jsonObject.isNull("logo_url")){
				logo = jsonObject.getString("logo_url");
			}
			if(!jsonObject.isNull("shop_count")){
				shopcount = jsonObject.getInt("shop_count");
			}
			if(!jsonObject.isNull("url")){
				url = jsonObject.getString("url");
			}
			// Each city needs both "id" and "name"; a bad entry ends the loop and keeps the cities
			// added before it.
			JSONArray jsonArray = jsonObject.getJSONArray("city_list");
			for(int i = 0;i<jsonArray.length();i++){
				JSONObject jobj = jsonArray.getJSONObject(i);
				BrandCity city = new BrandCity();
				city.setCityId(jobj.getInt("id"));
				city.setCityName(jobj.getString("name"));
				brandCitys.add(city);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when "shop_brand_list" is absent or JSON null, or when an element is not an
	 * object; an empty array gives a wrapper with an empty list.
	 */
	public static VendorWapper constructWapperShopBrand(JSONObject jsonObject)  {
		VendorWapper wapper = null;
		try {
			JSONArray jsonArray = null;
			if (!jsonObject.isNull("shop_brand_list"))
				jsonArray = jsonObject.getJSONArray("shop_brand_list");

			if (jsonArray != null) {
				int size = jsonArray.length();
				List<Vendor> brands = new ArrayList<Vendor>(size);
				for (int i = 0; i < size; i++) {
					Vendor shopBrand = new Vendor(
							jsonArray.getJSONObject(i));
					brands.add(shopBrand);
				}
				wapper = new VendorWapper(brands);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wapper;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getTaobao() {
		return taobao;
	}

	public void setTaobao(String taobao) {
		this.taobao = taobao;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getShopcount() {
		return shopcount;
	}

	public void setShopcount(int shopcount) {
		this.shopcount = shopcount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<BrandCity> getBrandCitys() {
		return brandCitys;
	}

	public void setBrandCitys(List<BrandCity> brandCitys) {
		this.brandCitys = brandCitys;
	}
	
}
