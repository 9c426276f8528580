/*
 * Pages through a list of image URLs, with one zoomable PhotoView per page loaded through
 * GlideUtils; tapping any image finishes the hosting screen. Each page view serves as its own key:
 * instantiateItem returns the view, isViewFromObject compares identity and destroyItem removes
 * that view from the container.
 */
package com.draroren.nongfutong.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.draroren.nongfutong.ui.widget.imageutil.PhotoView;
import com.draroren.nongfutong.utils.GlideUtils;

import java.util.List;

public class SamplePagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> imgList;

    public SamplePagerAdapter() {
    }

    public SamplePagerAdapter(Context context, List<String> imgList) {
        this.context = context;
        this.imgList = imgList;
    }

    @Override
    public int getCount() {
        return imgList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        // The context given to the constructor is cast to Activity here, so this adapter needs an
        // Activity context.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });
        showImageView(imgList.get(position), photoView);
        // Now just add PhotoView to ViewPager and return it
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }


    /**
     * Protected so a subclass can load images another way; instantiateItem calls it for every
     * page.
     */
    protected void showImageView(String url, ImageView imageView) {
        GlideUtils.loadImage(context, url, imageView);
    }
}
