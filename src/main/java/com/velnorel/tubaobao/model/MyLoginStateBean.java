/*
 * Mutable holder of the login identity, credentials and an integer login state; every field has a
 * getter and a setter, and no setter checks its input, so callers may store null or any number.
 */
package com.velnorel.tubaobao.model;

/**
 * 登录状态（账号、密码均为加密后的值）
 */
public class MyLoginStateBean {

	private String emailAddress;
	private String mobilePhone;
	private String userName;
	private String organizationName;
	private String userPwd;
	/**
	 * A plain int that defaults to 0; its values take meaning only from the code that sets and
	 * reads it.
	 */
	private int loginState;

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}
}
