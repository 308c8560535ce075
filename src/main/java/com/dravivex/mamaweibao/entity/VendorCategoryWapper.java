/*
 * Immutable holder of the vendor category list; the list is stored as passed and the getter
 * returns it as is.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

/**
 * The vendor categories of the shop tab.
 */
public class VendorCategoryWapper {
	private List<VendorCategory> vendorCategories;

	public VendorCategoryWapper(List<VendorCategory> vendorCategories) {
		this.vendorCategories = vendorCategories;
	}

	public List<VendorCategory> getVendorCategories() {
		return vendorCategories;
	}
}
