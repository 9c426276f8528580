/*
 * Hosts UpdateNickNameFragment: on creation it builds one bound to this activity and shows it via
 * switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class UpdateNickNameActivity extends BaseActivity {
    private UpdateNickNameFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new UpdateNickNameFragment(this);
        switchContent(fragment);
    }
}
