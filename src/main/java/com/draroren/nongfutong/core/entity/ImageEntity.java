/*
 * Serializable so it can travel inside ContractManagementEntity's images list when that object is
 * put into an Intent.
 */
package com.draroren.nongfutong.core.entity;

import java.io.Serializable;

/**
 * An uploaded image: its id on the server and its url.
 */
public class ImageEntity implements Serializable {

	/**
	 * Fixed so that stored copies keep deserializing.
	 */
	private static final long serialVersionUID = 1L;

	private String img_id;
	private String url;

	public ImageEntity() {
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
