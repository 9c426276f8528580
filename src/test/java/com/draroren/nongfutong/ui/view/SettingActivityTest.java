/*
 * Tests for SettingActivity and the app-update flow against the in-process BackendServer. setUp
 * logs in, mounts external storage and empties FileProvider's static root cache, so each test's
 * files resolve under its own data folder. An update check calls versionupdate/index. A published
 * version whose last argument is "1" gets a dialog without a cancel button and downloads in
 * DownLoadActivity. With "0" the dialog can be cancelled and the download runs in UpdateService
 * under an ongoing notification with id 0. Both paths end in an install intent that
 * assertIsPackage checks, and failures end in a "下载失败" toast. Asynchronous results are awaited
 * with waitFor.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import backend.BackendServer;

/** The settings screen and the app-update jobs (VersionUpdate/index, the update dialog, both downloads). */
@RunWith(BackendTestRunner.class)
public class SettingActivityTest {
	/**
	 * Phone number of the account logged in before every test.
	 */
	private static final String TEL = "13800000041";

	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		loginAs(app, TEL, "123456");
		// As on a phone: shared storage is there, and other apps may write to it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps the roots of the first data folder it saw; each test has its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so access is forced. It is static, so get(null) reads it without
		// an instance.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Version that MainActivity's check stored in the version_info preferences. It is null until a
	 * check has completed.
	 */
	private String serverVersionSeen() {
		return app.getSharedPreferences("version_info", Context.MODE_PRIVATE).getString("serverVersion", null);
	}

	/**
	 * Waits until the latest dialog is both showing and holds the update layout. This skips any
	 * other dialog shown first, then returns that dialog.
	 */
	private static Dialog awaitUpdateDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.update_version_layout_title) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsVersionAndFindsNoNewerOne() throws Exception {
		// Launching MainActivity runs a version check. Waiting until it has stored "1.0.0" means
		// the settings screen reads a finished result.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1.0.0".equals(serverVersionSeen());
			}
		});
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The current version is shown with a "v" prefix in the green_txt colour.
		assertEquals("v1.0.0", text(settings, R.id.setting_layout_version_txt));
		assertEquals(settings.getResources().getColor(R.color.green_txt),
				((TextView) settings.findViewById(R.id.setting_layout_version_txt)).getCurrentTextColor());

		// The call count is taken before the click, so calls().get(before) is exactly the request
		// the click sends.
		final int before = server.calls().size();
		click(settings, R.id.setting_layout_update_version);
		waitFor(toastIs(settings.getString(R.string.newest_version)));
		// The route is recorded in lower case, unlike the class comment's VersionUpdate/index.
		assertEquals("versionupdate/index", server.calls().get(before).route);
	}

	@Test
	public void sharesTheApp() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.setting_layout_share);

		OnekeyShare share = OnekeyShare.getLastShown();
		assertEquals("农服通|农业O2O|互联网+土地、农资、农机、农业金融|", share.getTitle());
		assertEquals("一款能申请、领取农业补贴、提供全方位农业服务的App。速来下载！！！还等什么。", share.getText());
		assertEquals("http://www.site.example/nongfutong/Uploads/Picture/2017-09-22/59c47405e4ac2.png", share.getImageUrl());
		assertEquals("https://site.example/nongfutong/index.php?s=/Jmobile/DownloadPage/index.html", share.getUrl());
		assertEquals(settings.getString(R.string.app_name), share.getSite());
	}

	@Test
	public void opensFeedbackAgreementAndAboutPages() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// rows and pages are parallel arrays. Entry i is the row clicked and the URL and title its
		// WebViewActivity must receive.
		int[] rows = {R.id.setting_layout_suggest, R.id.setting_layout_agreement, R.id.setting_layout_about_us};
		String[][] pages = {
				{"https://h5.example/#/FeedBack/Index", "建议、意见反馈"},
				{"https://h5.example/#/FeedBack/agreement", "用户协议及隐私政策"},
				{"https://h5.example/#/FeedBack/aboutus", "关于我们"}};
		for (int i = 0; i < rows.length; i++) {
			click(settings, rows[i]);
			// getNextStartedActivity consumes the intent, so each pass sees only the page its own
			// click opened.
			Intent page = shadowOf(settings).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(pages[i][0], page.getStringExtra("url"));
			assertEquals(pages[i][1], page.getStringExtra("title"));
		}
	}

	@Test
	public void logOutClearsUserAndOpensLogin() throws Exception {
		// An alias is set first, so clearing it to "" on log-out can be observed.
		JPushInterface.setAlias(app, server.user(TEL).id, null);
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.logout);
		// The positive button confirms the log-out. Idling the looper then runs the work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals("", JPushInterface.getCurrentAlias());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void mustUpdateDownloadsInDownLoadActivity() throws Exception {
		// The last argument "1" marks the update as mandatory. version.path is the URL the
		// download must use.
		BackendServer.Version version = server.publishVersion("1.1.0", "修复若干问题", "1");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = awaitUpdateDialog();
		assertEquals("v1.1.0", dialogText(dialog, R.id.update_version_layout_title));
		assertEquals("修复若干问题", dialogText(dialog, R.id.update_version_layout_msg));
		// A mandatory update hides the cancel button, so the dialog can only be left through the
		// update button.
		assertEquals(View.GONE, dialog.findViewById(R.id.update_version_layout_cancel).getVisibility());

		dialog.findViewById(R.id.update_version_layout_update).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DownLoadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(version.path, intent.getStringExtra("url"));
		assertFalse(dialog.isShowing());

		// DownLoadActivity is built from the intent MainActivity started, so it downloads
		// version.path.
		final Activity download = Robolectric.buildActivity(DownLoadActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "下载完成".equals(text(download, R.id.down_load_layout_txt));
			}
		});
		Intent install = shadowOf(download).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The mandatory download is saved as nongfutong/nongfutong_v1.1.0.apk under the files
		// directory, named after the version.
		assertIsPackage(install, new File(app.getFilesDir(), "nongfutong/nongfutong_v1.1.0.apk"));
	}

	@Test
	public void optionalUpdateDownloadsInUpdateService() throws Exception {
		// The last argument "0" makes the update optional, which keeps the cancel button visible.
		BackendServer.Version version = server.publishVersion("1.2", "新增功能", "0");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.setting_layout_update_version);
		Dialog dialog = awaitUpdateDialog();
		assertEquals("v1.2", dialogText(dialog, R.id.update_version_layout_title));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_version_layout_cancel).getVisibility());
		dialog.findViewById(R.id.update_version_layout_update).performClick();

		Intent start = shadowOf(settings).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals(version.path, start.getStringExtra("url"));
		// startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
		ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		final UpdateService service = controller.get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download's progress notification uses id 0 and is flagged ongoing while it runs.
		Notification progress = shadowOf(nm).getNotification(0);
		assertNotNull(progress);
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The service stops itself when the download ends, so this marks completion.
				return shadowOf(service).isStoppedBySelf();
			}
		});
		assertNull(shadowOf(nm).getNotification(0));
		// The install intent is started from the service, so it is read from the application's
		// shadow rather than the settings activity's.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The optional download is saved under nongfutong/Download and named after the app, not
		// the version.
		assertIsPackage(install, new File(app.getFilesDir(), "nongfutong/Download/" + settings.getString(R.string.app_name) + ".apk"));
	}

	@Test
	public void failedUpdateDownloadClearsNotificationAndStops() throws Exception {
		// A file name the server has not published, so the download fails. The notification is
		// removed and the service stops anyway.
		UpdateService service = startUpdateService(BackendServer.FILE_HOST + "/nongfutong/Uploads/apk/none.apk");
		waitFor(toastIs("下载失败"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	@Test
	public void failedMustUpdateDownloadSaysSo() throws Exception {
		startDownLoad(BackendServer.FILE_HOST + "/nongfutong/Uploads/apk/none.apk");
		waitFor(toastIs("下载失败"));

		// The first toast is cleared, so the second waitFor cannot be satisfied by it.
		ShadowToast.reset();
		// Has the server send the published package chunked, and the app is expected to report
		// this download as failed too.
		server.sendChunked(server.version().path);
		startDownLoad(server.version().path);
		waitFor(toastIs("下载失败"));
	}

	private UpdateService startUpdateService(String url) {
		// The same extras the update dialog passes, so both helpers start their screens as the
		// real flow does.
		Intent start = new Intent(app, UpdateService.class).putExtra("app_name", app.getString(R.string.app_name)).putExtra("url", url);
		return Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
	}

	private Activity startDownLoad(String url) {
		Intent start = new Intent(app, DownLoadActivity.class).putExtra("app_name", app.getString(R.string.app_name)).putExtra("url", url);
		return Robolectric.buildActivity(DownLoadActivity.class, start).setup().get();
	}

	/** The installer may read the package, a file in the app's own storage, through the app's FileProvider. */
	private void assertIsPackage(Intent install, File file) throws Exception {
		// The data must be the FileProvider URI for this authority and file, and read permission
		// must be granted to the installer.
		assertEquals(FileProvider.getUriForFile(app, "com.draroren.nongfutong.fileprovider", file), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Opening the file as a zip and finding AndroidManifest.xml shows the real package bytes
		// arrived, not an error page.
		ZipFile zip = new ZipFile(file);
		try {
			assertNotNull(zip.getEntry("AndroidManifest.xml"));
		} finally {
			zip.close();
		}
	}
}
