/*
 * A JSON parser fills this from a web page's message through the no-arg constructor and the
 * setters. Keys the page omits leave the booleans false and headTex null, so callers must handle a
 * missing title.
 */
package com.draroren.nongfutong.core.entity;

/**
 * Title / tab / back-button settings a web page sends through the toNext bridge handler.
 */
public class JsEntity {

	private boolean hideHead;
	private String headTex;
	private boolean hideTab;
	private boolean reBtn;

	public JsEntity() {
	}

	public boolean isHideHead() {
		return hideHead;
	}

	public void setHideHead(boolean hideHead) {
		this.hideHead = hideHead;
	}

	public String getHeadTex() {
		return headTex;
	}

	public void setHeadTex(String headTex) {
		this.headTex = headTex;
	}

	public boolean isHideTab() {
		return hideTab;
	}

	public void setHideTab(boolean hideTab) {
		this.hideTab = hideTab;
	}

	public boolean isReBtn() {
		return reBtn;
	}

	public void setReBtn(boolean reBtn) {
		this.reBtn = reBtn;
	}
}
