/*
 * Stand-in for the JsBridge library (small working replacement): a WebView carrying messages
 * between the page and native handlers. The page side (see BridgeWebViewClient) calls
 * handleMessage / handleResponse through the "WebViewJavascriptBridgeNative" JavaScript
 * interface; native side messages go to the page by evaluating
 * WebViewJavascriptBridge._handleMessageFromNative({...}) in it (the page's url stays as it is).
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

	static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BridgeHandler defaultHandler;
	private long seq;

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, NATIVE_NAME);
		setWebViewClient(new BridgeWebViewClient());
	}

	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		if (handler != null) {
			handlers.put(handlerName, handler);
		}
	}

	/** Sends data to the page's handler handlerName; its reply reaches callback. */
	public void callHandler(String handlerName, String data, CallBackFunction callback) {
		JSONObject message = new JSONObject();
		try {
			if (callback != null) {
				String callbackId = "java_" + (++seq);
				callbacks.put(callbackId, callback);
				message.put("callbackId", callbackId);
			}
			message.put("handlerName", handlerName);
			message.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		toPage(message);
	}

	/**
	 * Called by the page: a message for the native handler handlerName (the default handler when
	 * it has none or is empty); the handler's reply goes back to the page under callbackId.
	 */
	@JavascriptInterface
	public void handleMessage(final String handlerName, final String data, final String callbackId) {
		onMain(new Runnable() {
			@Override
			public void run() {
				BridgeHandler handler = handlers.get(handlerName);
				// The JsBridge library uses the default handler only for an empty name, but here a
				// name with no registered handler falls back to it too.
				if (handler == null) {
					handler = defaultHandler;
				}
				if (handler == null) {
					return;
				}
				handler.handler(data, new CallBackFunction() {
					@Override
					public void onCallBack(final String responseData) {
						if (callbackId == null || callbackId.length() == 0) {
							return;
						}
						JSONObject message = new JSONObject();
						try {
							message.put("responseId", callbackId);
							message.put("responseData", responseData);
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
						toPage(message);
					}
				});
			}
		});
	}

	/** Called by the page: its reply to a callHandler message. */
	@JavascriptInterface
	public void handleResponse(final String callbackId, final String data) {
		onMain(new Runnable() {
			@Override
			public void run() {
				CallBackFunction callback = callbacks.remove(callbackId);
				if (callback != null) {
					callback.onCallBack(data);
				}
			}
		});
	}

	private void toPage(final JSONObject message) {
		onMain(new Runnable() {
			@Override
			public void run() {
				// The call is evaluated at once, so before BridgeWebViewClient has injected the
				// page bridge it finds no WebViewJavascriptBridge and the message is not
				// delivered, whereas the JsBridge library holds startup messages until the page
				// has loaded.
				evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message.toString() + ");", null);
			}
		});
	}

	private void onMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}
}
