/*
 * Hosts one WebViewFragment, built with this activity, as its content when created.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class WebViewActivity extends BaseActivity {
    private WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new WebViewFragment(this);
        switchContent(fragment);
    }
}
