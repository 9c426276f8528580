/*
 * Stand-in for the Mob SMSSDK GUI module (small working replacement): reads the verification code
 * out of incoming SMS (android.provider.Telephony.SMS_RECEIVED) and hands it to the listener.
 */
package cn.smssdk.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import cn.smssdk.SMSSDK;

public class SMSReceiver extends BroadcastReceiver {

	private final SMSSDK.VerifyCodeReadListener listener;

	public SMSReceiver(SMSSDK.VerifyCodeReadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return;
		}
		for (SmsMessage msg : messages) {
			if (msg != null) {
				SMSSDK.readVerificationCode(msg, listener);
			}
		}
	}
}
