/*
 * A bean of string fields named after the server's keys, with a no-arg constructor and setters so
 * a JSON parser can fill it. CardManagementAdapter shows the bank name, holder, card number and
 * tab, and hides the tab line when tab is empty.
 */
package com.draroren.nongfutong.core.entity;

/**
 * One bank card of the user.
 */
public class BankCardEntity {

	private String id;
	/**
	 * The number is shown exactly as stored; no masking is applied here.
	 */
	private String bank_card_num;
	private String bank_name;
	private String realname;
	private String tab;
	private String type;
	/**
	 * img_id and url describe the card's image in the same shape as ImageEntity.
	 */
	private String img_id;
	private String url;

	public BankCardEntity() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBank_card_num() {
		return bank_card_num;
	}

	public void setBank_card_num(String bank_card_num) {
		this.bank_card_num = bank_card_num;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImg_id() {
		return img_id;
	}

	public void setImg_id(String img_id) {
		this.img_id = img_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
