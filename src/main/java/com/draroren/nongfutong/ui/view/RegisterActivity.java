/*
 * Hosts the registration screen by creating a RegisterFragment bound to this activity and showing
 * it through switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 注册界面--父布局
 */

public class RegisterActivity extends BaseActivity {
	private RegisterFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new fragment is built on every onCreate.
		fragment = new RegisterFragment(this);
		switchContent(fragment);
	}
}
