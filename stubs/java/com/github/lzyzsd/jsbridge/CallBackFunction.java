/*
 * Stand-in for the JsBridge library (small working replacement): carries a reply across the
 * bridge.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
	void onCallBack(String data);
}
