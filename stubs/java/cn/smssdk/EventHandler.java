/*
 * Stand-in for the Mob SMSSDK SMS verification-code service (small working replacement): the
 * event callback, subclassed by callers; afterEvent runs on SMSSDK's worker thread.
 */
package cn.smssdk;

public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
