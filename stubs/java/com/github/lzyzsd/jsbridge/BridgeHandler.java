/*
 * Stand-in for the JsBridge library (small working replacement): handles a message the page
 * sends under a handler name.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
