/*
 * Stand-in for the ShareSDK sign-in and share service (plain stand-in): no client app or network
 * is involved; each platform signs in as the account set with setAccount (a harmless default
 * otherwise) and reports to its listener on a worker thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
	private static final HashMap<String, String[]> accounts = new HashMap<String, String[]>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ShareSDK");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Only QQ and Wechat exist here, and any other name gives null, whereas ShareSDK supplies many
	 * more platforms.
	 */
	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			if (QQ.NAME.equals(name)) {
				platform = new QQ();
			} else if (Wechat.NAME.equals(name)) {
				platform = new Wechat();
			} else {
				return null;
			}
			platforms.put(name, platform);
		}
		return platform;
	}

	/**
	 * Sets the account the platform named platformName (QQ.NAME, Wechat.NAME) signs in as from
	 * its next sign-in on.
	 */
	public static synchronized void setAccount(String platformName, String userId, String userIcon, String userName) {
		accounts.put(platformName, new String[]{userId, userIcon, userName});
	}

	/** Blocks until every callback already queued on the worker thread has been delivered. */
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

	static synchronized String[] account(String platformName) {
		String[] account = accounts.get(platformName);
		if (account == null) {
			account = new String[]{platformName.toLowerCase() + "_user_1", "", platformName + " user"};
		}
		return account;
	}

	static void post(Runnable task) {
		worker.execute(task);
	}
}
