/*
 * Builds an ImageViewPagerFragment for this activity, hides the base bottomLayout and shows the
 * fragment with switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;
import android.view.View;

/**
 * 图片查看
 */
public class ImageViewPagerActivity extends BaseActivity {

    private ImageViewPagerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new ImageViewPagerFragment(this);
        bottomLayout.setVisibility(View.GONE);
        switchContent(fragment);
    }

}
