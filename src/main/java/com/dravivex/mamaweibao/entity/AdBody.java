/*
 * The constructor accepts an ad's JSON object but stores nothing from it, so every instance
 * carries no state.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The "body" object of an ad; the app reads nothing from it.
 */
public class AdBody implements Serializable {

	private static final long serialVersionUID = -3019862458734418822L;

	public AdBody(JSONObject json) {
	}
}
