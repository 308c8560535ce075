/*
 * The public constructor fills only the list, one item per array element in array order, and
 * parses each item with the private object constructor; items never get a list of their own.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions the server asks for after login: the array builds a holder whose items each carry an action code and a target.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 6316853094521930562L;

	/**
	 * On the holder built from the array these stay 0 and null, because only the list is set
	 * there.
	 */
	private int action;
	private String target;
	private List<Action> actions;

	public Action(JSONArray array) throws JSONException {
		actions = new ArrayList<Action>();
		for (int i = 0; i < array.length(); i++) {
			actions.add(new Action(array.getJSONObject(i)));
		}
	}

	private Action(JSONObject json) throws JSONException {
		// A missing key and an explicit null both leave the field at its default.
		if (!json.isNull("action")) {
			action = json.getInt("action");
		}
		if (!json.isNull("target")) {
			target = json.getString("target");
		}
	}

	public int getAction() {
		return action;
	}

	public String getTarget() {
		return target;
	}

	public List<Action> getActions() {
		return actions;
	}
}
