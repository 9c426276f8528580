/*
 * Share SDK listener that logs each platform result and, on success, posts a message so the
 * outcome is handled through handleMessage. The constructor stores the context, platform type,
 * user id and article id. onComplete packs a success flag, the status code and the platform into a
 * Message; handleMessage only logs when that flag is set.
 */
package com.draroren.nongfutong.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener,Handler.Callback {
	// 声明一个上下文
	private Context context;
	// 平台标记
	private String type;
	// 用户Id
	private String userId;
	// 文章id
	private String id;
	private final static int MSG_TOAST = 1;
	private final static int MSG_ACTION_CCALLBACK = 2;
	private final static int MSG_CANCEL_NOTIFY = 3;

	public OneKeyShareCallback(Context context, String type, String userId,String id) {
		// Log is called here with a single string, unlike android.util.Log.
		Log.i("=======new======"+type);
		this.context = context;
		this.type = type;
		this.userId = userId;
		this.id=id;
	}

	@Override
	public void onComplete(Platform platform, int status, HashMap<String, Object> res) {
		Log.i("=======成功======" + type);
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		// arg1 set to 1 is the success flag that handleMessage checks; arg2 carries the platform's
		// status code.
		msg.arg1 = 1;
		msg.arg2 = status;
		msg.obj = platform;
		// Passes this object as the callback, so the message comes back to handleMessage.
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		Log.i("=============");
	}

	@Override
	public void onCancel(Platform platform, int i) {
		Log.i("=============");
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			Log.i("555555555", "成功0-成功");
		}
		// Returning false reports the message as not fully handled.
		return false;
	}
}
