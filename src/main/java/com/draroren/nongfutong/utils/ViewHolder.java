/*
 * Caches child view lookups in a SparseArray kept in the parent view's tag, so findViewById runs
 * once per id per view. The parent's tag must be unused or already hold this array; any other tag
 * object makes the cast fail.
 */
package com.draroren.nongfutong.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * 通过 view 的 tag 缓存子 View 的查找结果
 */

public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		// Throws ClassCastException if some other object was set as this view's tag.
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			// A missing id stores null, so the next call looks it up again.
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
