/*
 * Hosts RoleManagementFragment, passing itself as the fragment's activity, as the screen's only
 * content.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class RoleManagementActivity extends BaseActivity {

	private RoleManagementFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment=new RoleManagementFragment(this);
		switchContent(fragment);
	}

}
