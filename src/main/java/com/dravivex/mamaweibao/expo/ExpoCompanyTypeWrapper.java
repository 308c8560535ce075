/*
 * Pair of the category list and its layout type string, both fixed at construction. The list is
 * kept as passed, and because ExpoCompanyType is Serializable too, the pair can be serialized
 * whole.
 */
package com.dravivex.mamaweibao.expo;

import java.io.Serializable;
import java.util.List;

/**
 * The expo's exhibitor categories and how to lay them out ("grid" or a list).
 */
public class ExpoCompanyTypeWrapper implements Serializable {

	private static final long serialVersionUID = 8813592637028415806L;

	private List<ExpoCompanyType> list;
	private String type;

	public ExpoCompanyTypeWrapper(List<ExpoCompanyType> list, String type) {
		this.list = list;
		this.type = type;
	}

	public List<ExpoCompanyType> getList() {
		return list;
	}

	public String getType() {
		return type;
	}
}
