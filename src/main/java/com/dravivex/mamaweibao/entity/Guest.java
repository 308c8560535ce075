/*
 * Maps one JSON object describing a guest onto fields: a dialog id, name, info, numeric type and
 * linked Sina account details. Each key is copied only when it is present and not JSON null, so
 * absent keys keep the defaults of 0, null or false. The remaining methods are plain accessors.
 */
package com.dravivex.mamaweibao.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits Serializable from BaseEntity but uses none of its date helpers.
 */
public class Guest extends BaseEntity {
	private static final long serialVersionUID = 5990012906037633050L;

	private int dialogId;
	private String name;
	private String info;
	private int type;
	private long sinaId;
	private String sinaName; // 新浪名称
	private boolean verified;// 是否新浪V
	private String avatar;

	public Guest(JSONObject json) throws JSONException {
		if (!json.isNull("dialog_id")) {
			dialogId = json.getInt("dialog_id");
		}
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("info")) {
			info = json.getString("info");
		}
		if (!json.isNull("type")) {
			type = json.getInt("type");
		}
		// Stored as a long, so values beyond the int range that getInt could not hold are kept
		// intact.
		if (!json.isNull("sina_id")) {
			sinaId = json.getLong("sina_id");
		}
		if (!json.isNull("sina_name")) {
			sinaName = json.getString("sina_name");
		}
		// The JSON key is "isverified", and an absent key leaves verified false.
		if (!json.isNull("isverified")) {
			verified = json.getBoolean("isverified");
		}
		if (!json.isNull("avatar")) {
			avatar = json.getString("avatar");
		}
	}
	
	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public int getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDialogId() {
		return dialogId;
	}

	public long getSinaId() {
		return sinaId;
	}

	public void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}

	public void setSinaId(long sinaId) {
		this.sinaId = sinaId;
	}

	public boolean isVerified() {
		return verified;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSinaName() {
		return sinaName;
	}
	
	public void setSinaName(String sinaName) {
		this.sinaName = sinaName;
	}

}
