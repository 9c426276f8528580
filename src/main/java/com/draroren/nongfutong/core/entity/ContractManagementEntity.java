/*
 * Every scalar is a string, dates included, so sorting or date arithmetic needs parsing first. The
 * images list holds ImageEntity items, which are Serializable too, so the whole object graph can
 * be written into an Intent. The no-arg constructor and the setters let a JSON parser fill it by
 * key.
 */
package com.draroren.nongfutong.core.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A land contract as the server and the web pages send it. Serializable so it can travel
 * as an Intent extra.
 */
public class ContractManagementEntity implements Serializable {

	/**
	 * This is fixed at 1L so serialized copies still read back after compatible changes such as
	 * added fields. Changing it makes earlier serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String contract_num;
	private String sign_address;
	private String village_id;
	private String sign_area;
	private String village_represent;
	private String represent_tel;
	private String begin_time;
	private String end_time;
	private String sign_time;
	/**
	 * The setter keeps the list it is given, so callers share it, and it stays null until set. The
	 * runtime list must itself be Serializable, for example an ArrayList, for the object to
	 * serialize.
	 */
	private List<ImageEntity> images;

	public ContractManagementEntity() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContract_num() {
		return contract_num;
	}

	public void setContract_num(String contract_num) {
		this.contract_num = contract_num;
	}

	public String getSign_address() {
		return sign_address;
	}

	public void setSign_address(String sign_address) {
		this.sign_address = sign_address;
	}

	public String getVillage_id() {
		return village_id;
	}

	public void setVillage_id(String village_id) {
		this.village_id = village_id;
	}

	public String getSign_area() {
		return sign_area;
	}

	public void setSign_area(String sign_area) {
		this.sign_area = sign_area;
	}

	public String getVillage_represent() {
		return village_represent;
	}

	public void setVillage_represent(String village_represent) {
		this.village_represent = village_represent;
	}

	public String getRepresent_tel() {
		return represent_tel;
	}

	public void setRepresent_tel(String represent_tel) {
		this.represent_tel = represent_tel;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getSign_time() {
		return sign_time;
	}

	public void setSign_time(String sign_time) {
		this.sign_time = sign_time;
	}

	public List<ImageEntity> getImages() {
		return images;
	}

	public void setImages(List<ImageEntity> images) {
		this.images = images;
	}
}
