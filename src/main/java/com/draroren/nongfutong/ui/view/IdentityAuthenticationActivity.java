/*
 * Shows IdentityAuthenticationFragment, built with this activity, as the screen's content when the
 * activity is created.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class IdentityAuthenticationActivity extends BaseActivity {
	private IdentityAuthenticationFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment=new IdentityAuthenticationFragment(this);
		switchContent(fragment);
	}

}
