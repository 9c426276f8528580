/*
 * A mostly string bean whose field names follow the reply's keys, so a JSON parser can fill it
 * through the setters. userTel is the only camelCase field, and it is reachable under two property
 * names, userTel and tel, so a reply using either key lands in the same field.
 */
package com.draroren.nongfutong.core.entity;

/**
 * The logged-in user and the profile fields the screens show. Filled by fastjson from the
 * log-in reply and by hand from the profile replies.
 */
public class UserEntity {

	private String user_id;
	/**
	 * The token is kept in memory next to the id; nothing in this class persists either value.
	 */
	private String user_token;
	private String userTel;
	private String nickname;
	private String sex;
	private String url;
	private String examine;
	/**
	 * The bank-card flag is a string and is compared as text.
	 */
	private String is_bind_bank_card;
	private String type;
	private String contract_num;
	private String value;
	private String card_num;

	public UserEntity() {
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_token() {
		return user_token;
	}

	public void setUser_token(String user_token) {
		this.user_token = user_token;
	}

	public String getUserTel() {
		return userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExamine() {
		return examine;
	}

	public void setExamine(String examine) {
		this.examine = examine;
	}

	public String getIs_bind_bank_card() {
		return is_bind_bank_card;
	}

	public void setIs_bind_bank_card(String is_bind_bank_card) {
		this.is_bind_bank_card = is_bind_bank_card;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContract_num() {
		return contract_num;
	}

	public void setContract_num(String contract_num) {
		this.contract_num = contract_num;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCard_num() {
		return card_num;
	}

	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}

	/**
	 * An alias of getUserTel that reads the same field, so the two getters never disagree.
	 */
	public String getTel() {
		return userTel;
	}

	/**
	 * An alias setter that writes userTel, so if both tel and userTel are set, the later call
	 * wins.
	 */
	public void setTel(String tel) {
		this.userTel = tel;
	}

}
