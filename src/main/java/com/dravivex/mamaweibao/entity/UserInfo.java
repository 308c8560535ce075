/*
 * Mutable postal profile with a setter for each field; checkUserInfo tells whether the required
 * text fields are filled.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;

/**
 * The user's postal details for trial product applications, kept on the device.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = -7645391928103551904L;

	private String userName;
	private String address;
	private String tel;
	private String birthday;
	private int gender;

	public UserInfo() {
	}

	/**
	 * Returns false as soon as userName, address, tel or birthday is null or blank after trimming,
	 * so a value of only spaces counts as empty. gender is not checked, so its default of 0
	 * passes.
	 */
	public boolean checkUserInfo() {
		for (String s : new String[] { userName, address, tel, birthday }) {
			if (s == null || s.trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}
}
