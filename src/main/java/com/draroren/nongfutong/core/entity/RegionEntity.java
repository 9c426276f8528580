/*
 * Filled by key from a region list reply. The same class serves every level, so the level comes
 * from which list an instance sits in.
 */
package com.draroren.nongfutong.core.entity;

/**
 * A town, village or group: id, name and whether it is the chosen one (check "1").
 */
public class RegionEntity {

	private String id;
	private String name;
	/**
	 * Test it with "1".equals(check), which reads null as not chosen.
	 */
	private String check;

	public RegionEntity() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}
}
