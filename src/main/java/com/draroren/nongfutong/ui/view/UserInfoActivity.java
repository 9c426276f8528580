/*
 * Hosts UserInfoFragment as the only content of a screen, built on the BaseActivity switching
 * helper.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class UserInfoActivity extends BaseActivity{
	private UserInfoFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is given this activity as its context.
		fragment = new UserInfoFragment(this);
		switchContent(fragment);
	}
}
