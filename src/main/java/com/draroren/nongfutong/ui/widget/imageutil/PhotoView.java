/*
 * An ImageView preset to FIT_CENTER, with the one- and two-argument constructors chaining down to
 * the three-argument one.
 */
package com.draroren.nongfutong.ui.widget.imageutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 查看大图用的ImageView：图片按比例完整居中显示，单击交给OnClickListener
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set after super, so it wins over any scaleType given in the layout attributes.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
