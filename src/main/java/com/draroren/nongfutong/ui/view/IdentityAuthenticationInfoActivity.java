/*
 * Hosts an IdentityAuthenticationInfoFragment built with this activity and shows it through
 * switchContent when created.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class IdentityAuthenticationInfoActivity extends BaseActivity {

	private IdentityAuthenticationInfoFragment fragment;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new IdentityAuthenticationInfoFragment(this);
		switchContent(fragment);
	}

}
