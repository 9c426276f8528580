/*
 * A plain bean with a no-arg constructor and a getter/setter pair for each field, which is the
 * shape fastjson needs to fill it by property name. The field names keep the server's snake_case
 * keys, so the JSON maps without annotations, and every value, flags included, stays a string.
 */
package com.draroren.nongfutong.core.entity;

/**
 * Binding state of the account: its phone and whether QQ / WeChat are bound ("1") with
 * their token, nickname and avatar. Filled by fastjson from the unbind_index reply.
 */
public class AccountBindEntity {

	private String user_tel;
	/**
	 * The bound flags are strings, so test them with "1".equals(qq); that stays false when the key
	 * is missing and the field is left null.
	 */
	private String qq;
	private String qq_token;
	private String qq_name;
	private String qq_image;
	private String wechat;
	private String wechat_token;
	private String wechat_name;
	private String wechat_image;

	/**
	 * fastjson needs this constructor to create the object before it calls the setters.
	 */
	public AccountBindEntity() {
	}

	public String getUser_tel() {
		return user_tel;
	}

	public void setUser_tel(String user_tel) {
		this.user_tel = user_tel;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getQq_token() {
		return qq_token;
	}

	public void setQq_token(String qq_token) {
		this.qq_token = qq_token;
	}

	public String getQq_name() {
		return qq_name;
	}

	public void setQq_name(String qq_name) {
		this.qq_name = qq_name;
	}

	public String getQq_image() {
		return qq_image;
	}

	public void setQq_image(String qq_image) {
		this.qq_image = qq_image;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getWechat_token() {
		return wechat_token;
	}

	public void setWechat_token(String wechat_token) {
		this.wechat_token = wechat_token;
	}

	public String getWechat_name() {
		return wechat_name;
	}

	public void setWechat_name(String wechat_name) {
		this.wechat_name = wechat_name;
	}

	public String getWechat_image() {
		return wechat_image;
	}

	public void setWechat_image(String wechat_image) {
		this.wechat_image = wechat_image;
	}
}
