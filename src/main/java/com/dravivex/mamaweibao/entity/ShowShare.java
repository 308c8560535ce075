/*
 * Immutable triple of an int icon, a display name and an int share type code, all fixed at
 * construction with no setters.
 */
package com.dravivex.mamaweibao.entity;

/**
 * One target in the share grid: its icon, label and share type code.
 */
public class ShowShare {
	private int icon;
	private String name;
	private int type;

	public ShowShare(int icon, String name, int type) {
		this.icon = icon;
		this.name = name;
		this.type = type;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
