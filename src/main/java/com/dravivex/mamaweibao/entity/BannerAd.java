/*
 * A single-field holder whose image address is read through getAdImg.
 */
package com.dravivex.mamaweibao.entity;

/**
 * A banner ad image shown by BannerAdAdapter.
 */
public class BannerAd {
	private String adImg;

	public String getAdImg() {
		return adImg;
	}
}
