/*
 * Draws the image view's usual centre-cropped picture into an offscreen bitmap. Then it paints
 * only the inscribed circle onto the real canvas, through a BitmapShader over that bitmap. The
 * buffer, its canvas and the shader are rebuilt only when the view size changes.
 */
package com.draroren.nongfutong.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：按居中裁剪绘制图片，只显示内切圆部分
 */
public class CircelImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBuffer;
	private Canvas mBufferCanvas;

	public CircelImageView(Context context) {
		super(context);
		init();
	}

	public CircelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Set in every constructor, after the XML is read, so the circle always takes the middle
		// of the picture.
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (getDrawable() == null || w == 0 || h == 0) {
			return;
		}
		// Example: a 200x120 view gets a 200x120 buffer and a circle of radius 60 centred at
		// (100,60), so 40 pixels on each side stay empty.
		if (mBuffer == null || mBuffer.getWidth() != w || mBuffer.getHeight() != h) {
			mBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBufferCanvas = new Canvas(mBuffer);
			mPaint.setShader(new BitmapShader(mBuffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// 先把图片按ImageView的方式画到缓存上，再以缓存为着色器画圆
		mBuffer.eraseColor(Color.TRANSPARENT);
		// The ImageView scales and crops into the buffer as usual. Clearing the buffer first keeps
		// transparent parts of a new image from showing the previous one.
		super.onDraw(mBufferCanvas);
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
	}
}
