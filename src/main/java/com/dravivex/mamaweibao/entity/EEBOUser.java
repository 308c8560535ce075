/*
 * Holds a user's account id, name, avatar and account type parsed from one JSON object, copying
 * each key only when it is present and not JSON null.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EEBOUser implements Serializable {

	private static final long serialVersionUID = 7593679106136757944L;

	private String accountId;
	private String username;
	private String avater;
	/**
	 * Parsed as an int here, so a non-numeric account_type makes the constructor throw
	 * JSONException.
	 */
	private int accountType;// 用户类型

	/**
	 * Unlike the other entities, this class does not extend BaseEntity and throws only
	 * JSONException, since it parses no dates.
	 */
	public EEBOUser(JSONObject json) throws JSONException {
		if (!json.isNull("account_id")) {
			accountId = json.getString("account_id");
		}
		if (!json.isNull("user_name")) {
			username = json.getString("user_name");
		}
		if (!json.isNull("user_avatar")) {
			avater = json.getString("user_avatar");
		}
		if (!json.isNull("account_type")) {
			accountType = json.getInt("account_type");
		}
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getUsername() {
		return username;
	}

	public String getAvater() {
		return avater;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAvater(String avater) {
		this.avater = avater;
	}

}
