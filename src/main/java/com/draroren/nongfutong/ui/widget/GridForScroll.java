/*
 * GridView that measures itself to the full height of all its rows, so it lays out completely
 * inside a scrolling container.
 */
package com.draroren.nongfutong.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridForScroll extends GridView {

    public GridForScroll(Context context) {
        super(context);
    }

    public GridForScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridForScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度测量，使表格在滚动容器中完整展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
