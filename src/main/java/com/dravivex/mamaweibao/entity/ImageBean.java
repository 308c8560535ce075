/*
 * The constructor takes one image entry's JSON object and stores nothing from it, so all instances
 * are interchangeable.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One element of an article's "image_urls"; the app reads nothing from it.
 */
public class ImageBean implements Serializable {

	private static final long serialVersionUID = 2950761132716489104L;

	public ImageBean(JSONObject json) {
	}
}
