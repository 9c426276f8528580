/*
 * Has the same fields as RoleManagementEntity, plus address_id and minus data_state. A JSON parser
 * fills it through setters named after the reply's keys.
 */
package com.draroren.nongfutong.core.entity;

/**
 * Details of one role as edit_info replies.
 */
public class ModifyingRoleInformationEntity {

	private String title;
	private String name;
	private String head_name;
	private String tel;
	/**
	 * address and address_id arrive as separate strings, and nothing here links them, so setting
	 * one does not update the other.
	 */
	private String address;
	private String address_id;
	/**
	 * The type is a string code; compare it with equals.
	 */
	private String type;

	public ModifyingRoleInformationEntity() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead_name() {
		return head_name;
	}

	public void setHead_name(String head_name) {
		this.head_name = head_name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress_id() {
		return address_id;
	}

	public void setAddress_id(String address_id) {
		this.address_id = address_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
