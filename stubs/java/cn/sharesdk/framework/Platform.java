/*
 * Stand-in for the ShareSDK sign-in and share service (plain stand-in): a sign-in platform whose
 * showUser signs in as the account ShareSDK holds for it and reports on a worker thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final PlatformDb db = new PlatformDb();
	private volatile PlatformActionListener listener;

	protected Platform() {
	}

	public abstract String getName();

	public PlatformDb getDb() {
		return db;
	}

	/**
	 * removeCookie is ignored here; ShareSDK also clears login cookies when it is true.
	 */
	public void removeAccount(boolean removeCookie) {
		db.removeAccount();
	}

	/**
	 * Empty here; in ShareSDK, true turns off sign-in through the client app.
	 */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in if needed, then reports the signed-in user (account is ignored: always self). */
	public void showUser(String account) {
		ShareSDK.post(new Runnable() {
			@Override
			public void run() {
				if (db.getUserId() == null) {
					String[] user = ShareSDK.account(getName());
					db.put("userID", user[0]);
					db.put("icon", user[1]);
					db.put("nickname", user[2]);
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", db.getUserId());
				res.put("icon", db.getUserIcon());
				res.put("nickname", db.getUserName());
				PlatformActionListener l = listener;
				if (l != null) {
					l.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	/** Shares params (as OnekeyShare collects them) and reports ACTION_SHARE. */
	public void share(final HashMap<String, Object> params) {
		ShareSDK.post(new Runnable() {
			@Override
			public void run() {
				PlatformActionListener l = listener;
				if (l != null) {
					l.onComplete(Platform.this, ACTION_SHARE, params);
				}
			}
		});
	}
}
