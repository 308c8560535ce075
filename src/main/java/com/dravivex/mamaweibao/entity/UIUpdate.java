/*
 * Parses update flags from JSON and saves each one into the application's shared preferences as a
 * side effect of construction. An item instance holds target, value and updated. A list instance
 * holds only the child items, built one per array element.
 */
package com.dravivex.mamaweibao.entity;

import android.content.SharedPreferences;

import com.dravivex.mamaweibao.WeibaoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIUpdate implements Serializable{

	private static final long serialVersionUID = -7787192026316463718L;
	
	private String target;
	
	private int value;
	
	private boolean updated;
	
	private List<UIUpdate> uiUpdates;

	/**
	 * 每一项update信息
	 * @param jobj
	 * @throws JSONException
	 */
	public UIUpdate(JSONObject jobj) throws JSONException{
		// All three keys are required; a missing one throws before anything is stored.
		target = jobj.getString("target");
		value = jobj.getInt("value");
		updated = jobj.getBoolean("updated");
		
		//存储更新信息
		SharedPreferences.Editor mEditor = WeibaoApplication.mCheckUpdatePref.edit();
		mEditor.putBoolean(target, updated);
		mEditor.commit();
	}

	/**
	 * Leaves target null, value 0 and updated false; only uiUpdates is set. If element i fails,
	 * the elements before it have already been stored.
	 */
	public UIUpdate(JSONArray jsonArray) throws JSONException {
		int length = jsonArray.length();
		uiUpdates = new ArrayList<UIUpdate>(length);
		for (int i = 0; i < length; i++) {
			uiUpdates.add(new UIUpdate(jsonArray.getJSONObject(i)));
		}
	}

	public String getTarget() {
		return target;
	}

	public int getValue() {
		return value;
	}

	public boolean isUpdated() {
		return updated;
	}

	public List<UIUpdate> getUiUpdates() {
		return uiUpdates;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public void setUiUpdates(List<UIUpdate> uiUpdates) {
		this.uiUpdates = uiUpdates;
	}
	
	
}
