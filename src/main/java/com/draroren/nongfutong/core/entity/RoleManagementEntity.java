/*
 * A string bean with a no-arg constructor and setters so a JSON parser can fill it by key. It
 * matches ModifyingRoleInformationEntity field for field, except that it has data_state where that
 * class has address_id.
 */
package com.draroren.nongfutong.core.entity;

/**
 * One role of the user as RoleManage/index replies.
 */
public class RoleManagementEntity {

	private String title;
	private String name;
	private String head_name;
	private String tel;
	private String address;
	private String type;
	/**
	 * A string code like type. Both are compared as text and are null when the reply omits them.
	 */
	private String data_state;

	public RoleManagementEntity() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData_state() {
		return data_state;
	}

	public void setData_state(String data_state) {
		this.data_state = data_state;
	}
}
