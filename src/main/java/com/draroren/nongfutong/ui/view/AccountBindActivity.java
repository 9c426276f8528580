/*
 * Hosts AccountBindFragment as the screen's content and hands it this activity when it is built.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class AccountBindActivity extends BaseActivity {
    private AccountBindFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new AccountBindFragment(this);
        switchContent(fragment);
    }
}
