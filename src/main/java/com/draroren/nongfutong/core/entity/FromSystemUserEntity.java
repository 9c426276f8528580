/*
 * A two-field bean with a no-arg constructor and setters so a JSON parser can fill it by key. Both
 * values stay strings and are null until set.
 */
package com.draroren.nongfutong.core.entity;

/**
 * Phone and password the server keeps for an account reached through a QQ / WeChat sign-in.
 */
public class FromSystemUserEntity {

	private String tel;
	private String password;

	public FromSystemUserEntity() {
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
