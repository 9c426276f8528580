/*
 * A ViewPager that treats an IllegalArgumentException from its own touch interception as a refusal
 * to intercept.
 */
package com.draroren.nongfutong.ui.widget.imageutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 多点触控缩放时ViewPager可能抛出IllegalArgumentException（pointerIndex out of range），这里忽略它
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves this event with the child view instead of letting the
			// exception escape to the caller.
			return false;
		}
	}
}
