/*
 * Stand-in for the JsBridge library (small working replacement): puts the page side of the bridge
 * (window.WebViewJavascriptBridge) into every page that finishes loading.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

	static final String PAGE_BRIDGE = "(function(){"
			+ "if(window.WebViewJavascriptBridge){return;}"
			+ "var handlers={},callbacks={},seq=0,defaultHandler=null;"
			+ "function reply(id){return function(v){if(id){" + BridgeWebView.NATIVE_NAME
			+ ".handleResponse(id,v==null?'':String(v));}};}"
			+ "window.WebViewJavascriptBridge={"
			+ "init:function(f){defaultHandler=f;},"
			+ "registerHandler:function(n,f){handlers[n]=f;},"
			+ "callHandler:function(n,d,cb){var id='';if(cb){id='js_'+(++seq);callbacks[id]=cb;}"
			+ BridgeWebView.NATIVE_NAME + ".handleMessage(n==null?'':n,d==null?'':String(d),id);},"
			+ "send:function(d,cb){this.callHandler('',d,cb);},"
			+ "_handleMessageFromNative:function(m){"
			+ "if(m.responseId){var c=callbacks[m.responseId];delete callbacks[m.responseId];"
			+ "if(c){c(m.responseData);}return;}"
			+ "var h=m.handlerName?handlers[m.handlerName]:defaultHandler;"
			+ "if(h){h(m.data,reply(m.callbackId));}}};"
			+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
			+ "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.evaluateJavascript(PAGE_BRIDGE, null);
	}
}
