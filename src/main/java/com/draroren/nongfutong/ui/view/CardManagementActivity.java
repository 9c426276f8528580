/*
 * Shows a CardManagementFragment through switchContent once the base class has set up the shared
 * layout.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class CardManagementActivity extends BaseActivity {

	private CardManagementFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new CardManagementFragment(this);
		switchContent(fragment);
	}
	

}
