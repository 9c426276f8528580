/*
 * A Dialog with a fixed layout and a theme from the caller. Its text line can be changed while it
 * is shown.
 */
package com.draroren.nongfutong.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.draroren.nongfutong.R;

/**
 * A small spinner with a line of text, shown while a request or a page is loading.
 */
public class WaitDialog extends Dialog {
	private TextView waitText;

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.wait_dialog_layout);
		waitText = (TextView) findViewById(R.id.wait_dialog_text);
	}

	/**
	 * waitText is bound in the constructor, so this can be called any time after creation.
	 */
	public void setWaitText(String text) {
		waitText.setText(text);
	}
}
