/*
 * Hosts the phone-number screen: onCreate builds UpdateTelFragment with this activity, so the
 * fragment's activity is set, then shows it.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class UpdateTelActivity extends BaseActivity {

    private UpdateTelFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new UpdateTelFragment(this);
        switchContent(fragment);
    }

}
