/*
 * A string-only bean filled from a server reply through its no-arg constructor and setters. Each
 * field name matches a key of the reply, so renaming a field breaks the mapping unless the key is
 * renamed too.
 */
package com.draroren.nongfutong.core.entity;

/**
 * Identity verification of the user as check_info replies: name, ID number, the three
 * photo urls and the review state (examine).
 */
public class IdentityEntity {

	private String realname;
	/**
	 * The ID number is held as a string, so leading zeros are kept.
	 */
	private String identity_card;
	private String hold_identity_card_url;
	private String face_identity_card_url;
	private String reverse_identity_card_url;
	/**
	 * The review state is a string code with no default here, so it is null until the reply fills
	 * it.
	 */
	private String examine;

	public IdentityEntity() {
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIdentity_card() {
		return identity_card;
	}

	public void setIdentity_card(String identity_card) {
		this.identity_card = identity_card;
	}

	public String getHold_identity_card_url() {
		return hold_identity_card_url;
	}

	public void setHold_identity_card_url(String hold_identity_card_url) {
		this.hold_identity_card_url = hold_identity_card_url;
	}

	public String getFace_identity_card_url() {
		return face_identity_card_url;
	}

	public void setFace_identity_card_url(String face_identity_card_url) {
		this.face_identity_card_url = face_identity_card_url;
	}

	public String getReverse_identity_card_url() {
		return reverse_identity_card_url;
	}

	public void setReverse_identity_card_url(String reverse_identity_card_url) {
		this.reverse_identity_card_url = reverse_identity_card_url;
	}

	public String getExamine() {
		return examine;
	}

	public void setExamine(String examine) {
		this.examine = examine;
	}
}
