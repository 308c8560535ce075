/*
 * Mutable pair of a city id and a name, built empty and then filled through the setters; it
 * implements Serializable.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

/**
 * A city in which a vendor has shops.
 */
public class BrandCity implements Serializable {

	private static final long serialVersionUID = 4470218463409923731L;

	private int cityId;
	private String cityName;

	public BrandCity() {
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
