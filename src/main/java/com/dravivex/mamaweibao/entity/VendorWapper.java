/*
 * Holds a list of brands plus an optional Ad; the single-argument constructor leaves the ad null,
 * and both constructors assign through the setters.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * Wapper
 * 
 */
public class VendorWapper {
    
	private List<Vendor> brands;
	private Ad ad;
	
	public VendorWapper(List<Vendor> brands) {
		super();
		setBrands(brands);
	}

	public VendorWapper(List<Vendor> brands, Ad ad) {
		super();
		setBrands(brands);
		setAd(ad);
	}
	
	public Ad getAd() {
		return ad;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public List<Vendor> getBrands() {
		return brands;
	}

	public void setBrands(List<Vendor> brands) {
		this.brands = brands;
	}
	
}
