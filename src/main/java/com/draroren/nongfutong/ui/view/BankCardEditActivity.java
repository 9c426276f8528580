/*
 * Shows BankCardEditFragment, built with this activity, as the screen's content through
 * switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class BankCardEditActivity extends BaseActivity {
    private BankCardEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new BankCardEditFragment(this);
        switchContent(fragment);
    }
}
