/*
 * Holds both sides of an update check in one object. Every value is a string, so comparing
 * versions needs parsing, because plain text order puts "1.10" before "1.9".
 */
package com.draroren.nongfutong.core.entity;

/**
 * The installed version and the latest published one with its notes, download path and
 * whether the update is forced (must_update "1").
 */
public class VersionEntity {

	private String localVersion;
	private String version;
	private String content;
	/**
	 * Test it with "1".equals(must_update), which reads null as not forced.
	 */
	private String must_update;
	private String path;

	public VersionEntity() {
	}

	public String getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMust_update() {
		return must_update;
	}

	public void setMust_update(String must_update) {
		this.must_update = must_update;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
