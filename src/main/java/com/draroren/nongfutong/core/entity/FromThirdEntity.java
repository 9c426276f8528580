/*
 * Callers build it through the constructors, while the no-arg constructor and the setters let a
 * JSON parser fill it instead.
 */
package com.draroren.nongfutong.core.entity;

/**
 * What a QQ / WeChat sign-in gives: the platform user id, avatar, nickname and the login
 * type ("1" WeChat, "2" QQ).
 */
public class FromThirdEntity {

	private String userId;
	private String headImage;
	private String userName;
	/**
	 * The type is kept as a string code, so compare it with equals rather than parsing it.
	 */
	private String type;

	public FromThirdEntity() {
	}

	public FromThirdEntity(String userId, String headImage, String userName, String type) {
		this.userId = userId;
		this.headImage = headImage;
		this.userName = userName;
		this.type = type;
	}

	/**
	 * This form is for sign-ins that give no nickname. userName is left null, so anything that
	 * displays it must check for null first.
	 */
	public FromThirdEntity(String userId, String headImage, String type) {
		this(userId, headImage, null, type);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
