/*
 * Stores a Tag list by reference in a package-visible field without accessors.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

public class TagWapper {
	List<Tag> tags;
	
	
	public TagWapper(final List<Tag> tags) {
		this.tags = tags;
	}
}
