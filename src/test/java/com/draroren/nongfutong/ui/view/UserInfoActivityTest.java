/*
 * Tests of UserInfoActivity and UpdateNickNameActivity against BackendServer. setUp logs in and
 * edits the server's user record directly, which the screen then loads through personal_infos.
 * openProfile waits until the phone row is filled, which marks the profile as loaded. The photo
 * path is tested end to end. The picker result starts a crop intent whose output is userPhoto.jpg.
 * A RESULT_OK crop uploads that file to user/upload_personal_picture. user.photo and the "url"
 * preference then match, and Glide loads the head image. Sex and nickname changes are checked on
 * both the server record and the user_info preferences.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.answerPhotoPicker;
import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.latestDialogShowing;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.pictureBytes;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.userInfoPref;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static com.draroren.nongfutong.AppTestSupport.waitForText;
import static com.draroren.nongfutong.AppTestSupport.writeFile;
import static com.draroren.nongfutong.AppTestSupport.writePicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The profile screen (User/personal_infos) with its photo and sex changes, and the nickname screen. */
@RunWith(BackendTestRunner.class)
public class UserInfoActivityTest {
	private static final String TEL = "13800000021";

	private BackendServer server;
	private BackendServer.User user;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		user = loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		// The server's own record is changed, so the next personal_infos answer carries these
		// values. Sex "1" is expected to show as "男" and "2" as "女".
		user.nickname = "老张";
		user.sex = "1";
	}

	private Activity openProfile() throws Exception {
		final Activity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The phone row is filled only when the profile has loaded, so its text length
				// marks completion.
				return text(profile, R.id.user_info_tel).length() > 0;
			}
		});
		return profile;
	}

	@Test
	public void showsPersonalInfos() throws Exception {
		user.sex = "2";
		Activity profile = openProfile();

		assertEquals("老张", text(profile, R.id.user_info_nick_name));
		assertEquals(TEL, text(profile, R.id.user_info_tel));
		assertEquals("女", text(profile, R.id.user_info_sex));
	}

	@Test
	public void changesPhotoThroughPickerCropAndUpload() throws Exception {
		final Activity profile = openProfile();
		click(profile, R.id.user_info_head_image_layout);
		Intent picker = shadowOf(profile).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());

		File picked = new File(profile.getCacheDir(), "picked.jpg");
		// Only the crop output is uploaded, so the picked file's three bytes never reach the
		// server.
		writeFile(picked, new byte[]{9, 9, 9});
		answerPhotoPicker(profile, picker, picked.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop's EXTRA_OUTPUT URI gives the file the app will read after cropping.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("userPhoto.jpg", cropped.getName());
		// A real 300 by 300 JPEG, so the uploaded bytes can be compared with exactly what was
		// written.
		byte[] photo = pictureBytes(300, 300, 0xff336699, Bitmap.CompressFormat.JPEG);
		writeFile(cropped, photo);
		// Delivers RESULT_OK for the crop request, which starts the upload.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// user.photo starts as "". The wait needs the upload call made and the new URL
				// stored both on the server and in the "url" preference.
				return server.lastCall("user/upload_personal_picture") != null && !"".equals(user.photo)
						&& user.photo.equals(userInfoPref("url"));
			}
		});
		// img_id names the image the server stored, whose bytes and URL are then compared.
		BackendServer.Image image = server.image(server.lastCall("user/upload_personal_picture").params.get("img_id"));
		assertArrayEquals(photo, image.bytes);
		assertEquals(image.url, user.photo);
		final ImageView head = (ImageView) profile.findViewById(R.id.user_info_head_image);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the drawable is a GlideDrawable, Glide has loaded the new photo into the
				// head view.
				return head.getDrawable() instanceof GlideDrawable;
			}
		});
	}

	@Test
	public void cancelledCropUploadsNothing() throws Exception {
		Activity profile = openProfile();
		click(profile, R.id.user_info_head_image_layout);
		answerPhotoPicker(profile, shadowOf(profile).getNextStartedActivity(), writePicture(profile, "picked.png", 0x336699));
		shadowOf(Looper.getMainLooper()).idle();
		// Cancels the crop that the picker result started.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		// A cancelled crop leaves no dialog showing, uploads nothing and keeps user.photo at "".
		assertFalse(latestDialogShowing());
		assertNull(server.lastCall("upload/picture"));
		assertEquals("", user.photo);
	}

	@Test
	public void nicknameRowWaitsForTheProfile() throws Exception {
		// A new log-in elsewhere makes this device's token stale, so personal_infos fails with the
		// re-login toast.
		server.newLogin(TEL);
		Activity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitFor(toastIs("您的账号已在其他设备登录，请重新登录"));
		assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		// The profile never loaded, so the nickname row starts nothing.
		click(profile, R.id.user_info_nick_name_layout);
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	@Test
	public void recreatedProfileShowsOneFragment() throws Exception {
		ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the content container must hold a single child, so the fragment is not
		// added a second time.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void changesSexThroughPopup() throws Exception {
		final Activity profile = openProfile();
		assertEquals("男", text(profile, R.id.user_info_sex));
		click(profile, R.id.user_info_sex_layout);

		List<View> windows = ((ShadowWindowManagerImpl) shadowOf(profile.getWindowManager())).getViews();
		// The sex popup is the most recently added window view.
		View popup = windows.get(windows.size() - 1);
		popup.findViewById(R.id.popup_sex_woman).performClick();
		waitForText(profile, R.id.user_info_sex, "女");

		assertEquals("2", user.sex);
		assertEquals("2", userInfoPref("sex"));
		// After the choice, the activity window's alpha is back at 1.0.
		assertEquals(1.0f, profile.getWindow().getAttributes().alpha, 0f);
	}

	@Test
	public void savesNicknameAndProfileShowsIt() throws Exception {
		final Activity profile = openProfile();
		click(profile, R.id.user_info_nick_name_layout);
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals("老张", intent.getStringExtra("get_nickname"));

		final Activity nick = Robolectric.buildActivity(UpdateNickNameActivity.class, intent).setup().get();
		assertEquals("老张", text(nick, R.id.update_nick_name));
		// The name is trimmed, so " 小李 " is saved as "小李".
		type(nick, R.id.update_nick_name, " 小李 ");
		click(nick, R.id.title_right_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the nickname screen has finished and the profile shows the new name.
				return nick.isFinishing() && "小李".equals(text(profile, R.id.user_info_nick_name));
			}
		});

		assertEquals("小李", user.nickname);
		assertEquals("小李", userInfoPref("nickname"));
	}

	@Test
	public void emptyNicknameIsNotSent() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateNickNameActivity.class).putExtra("get_nickname", "老张");
		Activity nick = Robolectric.buildActivity(UpdateNickNameActivity.class, intent).setup().get();
		// Whitespace only counts as empty, so nothing is sent and the screen stays open.
		type(nick, R.id.update_nick_name, "  ");
		click(nick, R.id.title_right_btn);

		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCall("user/update_personal_nickname"));
		assertFalse(nick.isFinishing());
		assertEquals("老张", user.nickname);
	}
}
