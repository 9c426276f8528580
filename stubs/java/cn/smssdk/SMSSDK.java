/*
 * Stand-in for the Mob SMSSDK SMS verification-code service (small working replacement): codes
 * are made here instead of being texted; each code is logged (tag "SMSSDK") and kept readable
 * through lastCode(phone), and results reach the registered EventHandlers on a worker thread.
 */
package cn.smssdk;

import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSSDK {

	public static final int RESULT_ERROR = 0;
	public static final int RESULT_COMPLETE = -1;

	public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 8;

	private static final String TAG = "SMSSDK";
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

	private static final ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
	private static final HashMap<String, String> codes = new HashMap<String, String>();
	private static final Random random = new Random();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SMSSDK");
			t.setDaemon(true);
			return t;
		}
	});

	public interface VerifyCodeReadListener {
		void onReadVerifyCode(String code);
	}

	public static void registerEventHandler(EventHandler handler) {
		synchronized (handlers) {
			if (handler != null && !handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	public static void unregisterEventHandler(EventHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	public static void unregisterAllEventHandler() {
		synchronized (handlers) {
			handlers.clear();
		}
	}

	/**
	 * country and phone are never checked here, unlike SMSSDK, which rejects an invalid number
	 * with RESULT_ERROR.
	 */
	public static void getVerificationCode(String country, String phone) {
		sendCode(EVENT_GET_VERIFICATION_CODE, country, phone, "SMS");
	}

	public static void getVoiceVerifyCode(String country, String phone) {
		sendCode(EVENT_GET_VOICE_VERIFICATION_CODE, country, phone, "voice");
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String expected;
		synchronized (codes) {
			expected = codes.get(phone);
		}
		if (expected != null && expected.equals(code)) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("country", country);
			res.put("phone", phone);
			afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, res);
		} else {
			afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("{\"status\":468,\"detail\":\"验证码错误\"}"));
		}
	}

	/** The last code made for phone, or null if none was asked for. */
	public static String lastCode(String phone) {
		synchronized (codes) {
			return codes.get(phone);
		}
	}

	/** Blocks until every event already queued has reached the EventHandlers. */
	public static void awaitPending() {
		try {
			worker.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/** Gives listener the verification code found in an incoming SMS, if it holds one. */
	public static void readVerificationCode(SmsMessage msg, VerifyCodeReadListener listener) {
		String body = msg == null ? null : msg.getMessageBody();
		if (body == null || listener == null) {
			return;
		}
		Matcher m = CODE.matcher(body);
		if (m.find()) {
			listener.onReadVerifyCode(m.group());
		}
	}

	private static void sendCode(int event, String country, String phone, String way) {
		String code = String.format("%04d", random.nextInt(10000));
		synchronized (codes) {
			codes.put(phone, code);
		}
		Log.i(TAG, "verification code (" + way + ") for +" + country + " " + phone + ": " + code);
		// data is always FALSE here; in SMSSDK it is true when the number passed smart
		// verification and needs no code.
		afterEvent(event, RESULT_COMPLETE, Boolean.FALSE);
	}

	private static void afterEvent(final int event, final int result, final Object data) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<EventHandler> copy;
				synchronized (handlers) {
					copy = new ArrayList<EventHandler>(handlers);
				}
				for (EventHandler handler : copy) {
					handler.afterEvent(event, result, data);
				}
			}
		});
	}
}
