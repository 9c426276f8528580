/*
 * Hosts the password-change screen: onCreate builds UpdatePassFragment with this activity, so the
 * fragment's activity is set, then shows it.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class UpdatePassActivity extends BaseActivity {

    private UpdatePassFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new UpdatePassFragment(this);
        switchContent(fragment);
    }

}
