/*
 * A ContentObserver that, once registered, fills a verification-code field from the newest inbox
 * SMS each time the SMS store changes; the query, the code match and the UI update all happen
 * inside onChange.
 */
package com.draroren.nongfutong.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store; on each change it reads the newest inbox message and puts the first run
 * of 4 to 8 digits in it into the code field.
 */
public class SmsContent extends ContentObserver {
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/**
	 * The lookarounds stop a match inside a longer number: "12345678901" gives nothing, while
	 * "code 5821, valid 5 min" gives "5821".
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

	private Activity activity;
	private EditText verifyText;

	public SmsContent(Activity activity, Handler handler, EditText verifyText) {
		super(handler);
		this.activity = activity;
		this.verifyText = verifyText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(SMS_INBOX,
					new String[]{"_id", "address", "body", "date"}, null, null, "date desc");
			// Empty inbox or failed query: there is nothing to fill.
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			String body = cursor.getString(cursor.getColumnIndex("body"));
			if (body == null) {
				return;
			}
			Matcher matcher = CODE_PATTERN.matcher(body);
			if (matcher.find()) {
				final String code = matcher.group(1);
				// onChange runs on the thread of the handler given to the constructor, so the view
				// is only touched on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						verifyText.setText(code);
						// Places the cursor after the inserted code.
						verifyText.setSelection(code.length());
					}
				});
			}
		} catch (SecurityException e) {
			// The query throws this when reading SMS is not permitted; the field is left as it
			// was.
			e.printStackTrace();
		} finally {
			// Also runs on the early returns, so the cursor is always closed.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
