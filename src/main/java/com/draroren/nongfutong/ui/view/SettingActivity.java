/*
 * Opens the settings screen by creating a SettingFragment for this activity and switching to it.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class SettingActivity extends BaseActivity {

	private SettingFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment=new SettingFragment(SettingActivity.this);
		switchContent(fragment);
	}

}
