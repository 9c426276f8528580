/*
 * Shows the image URLs from the images extra in a swipeable pager with a position label.
 * onActivityCreated reads the extras, looks up views, sets listeners and the adapter, then jumps
 * to the start index given by the id extra and labels it. The page-change listener keeps viewIndex
 * and the label in step as the user swipes. The finish view closes the host activity.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.ui.adapter.SamplePagerAdapter;
import com.draroren.nongfutong.ui.widget.imageutil.HackyViewPager;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.List;

public class ImageViewPagerFragment extends BaseFragment {
	private TextView finish, tvViewIndex;
	private HackyViewPager mViewPager;
	private List<String> imgList;
	private String fleetId;
	private String id;
	private int viewIndex;

	public ImageViewPagerFragment() {
	}

	public ImageViewPagerFragment(Activity activity) {
		this.activity = activity;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.image_view_pager_layout, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getIntent();
		initView();
		setListener();
		display();
		// A missing or empty id starts at the first image; for example, id "2" with five images
		// selects item 2 and shows 3/5.
		if (StringUtils.isEmpty(id)) {
			id = "0";
		}
		viewIndex = Integer.valueOf(id);
		mViewPager.setCurrentItem(viewIndex);
		int index = viewIndex + 1;
		tvViewIndex.setText(index + "/" + imgList.size());
	}

	/**
	 * Must run before display and the label code, which both read imgList.
	 */
	public void getIntent() {
		id = activity.getIntent().getStringExtra("id");
		imgList = activity.getIntent().getStringArrayListExtra("images");
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		View v = getView();
		finish = (TextView) v.findViewById(R.id.image_view_pager_layout_left_btn);
		mViewPager = (HackyViewPager) v.findViewById(R.id.hacky_view);
		tvViewIndex = (TextView) v.findViewById(R.id.view_index);
	}

	private void setListener() {
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 实现ViewPager.OnPageChangeListener接口
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * position is the ViewPager's current item; viewIndex is its index in the image list.
		 */
		@Override
		public void onPageSelected(int position) {
			if (imgList.size() > 0) {
				// The modulo keeps viewIndex inside the list even if the pager reports a larger
				// position: with 4 images, position 6 gives index 2 and label 3/4. An empty list
				// shows 1/0.
				viewIndex = position % imgList.size();
			} else {
				viewIndex = 0;
			}
			int index = viewIndex + 1;
			tvViewIndex.setText(index + "/" + imgList.size());
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
	}

	/**
	 * 装载图片
	 */
	private void display() {
		mViewPager.setAdapter(new SamplePagerAdapter(activity, imgList));
	}
}
