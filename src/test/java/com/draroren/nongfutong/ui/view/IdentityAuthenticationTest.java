/*
 * Covers identity verification across two screens. The form collects a name, an ID number and
 * three photos and submits them. The status screen loads the stored verification and shows one of
 * three panels according to the examine value. Every test logs in first, and pickAndUpload fills a
 * photo slot and returns the server's image id that the form later submits. openStatus waits for a
 * fresh check_info call to finish, and a rejected status can reopen the form, whose result
 * refreshes the status.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.countCalls;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.latestDialogShowing;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.pickAndUpload;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Identity verification: the form (User/check) and the status screen (User/check_info). */
@RunWith(BackendTestRunner.class)
public class IdentityAuthenticationTest {
	private static final String TEL = "13800000007";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// Every screen here needs a logged-in user, so the server can tie submissions and status
		// lookups to that user.
		loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	@Test
	public void submitsNameIdAndThreeUploadedPhotos() throws Exception {
		Activity form = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
		type(form, R.id.identity_authentication_edit_layout_name, "张三");
		type(form, R.id.identity_authentication_edit_layout_idcard, "410101199001011234");
		// Each call returns the server's id for the uploaded picture, compared below with what the
		// form submitted.
		String hold = pickAndUpload(form, R.id.identity_authentication_edit_layout_hand_photo);
		String face = pickAndUpload(form, R.id.identity_authentication_edit_layout_id_positive);
		String reverse = pickAndUpload(form, R.id.identity_authentication_edit_layout_id_back);

		click(form, R.id.title_right_btn);
		// Submission is asynchronous, and the form finishing marks it done.
		waitFor(finishing(form));

		BackendServer.User user = server.user(TEL);
		// A successful submit sets examine to "1", the value the status test uses for the pending
		// panel.
		assertEquals("1", user.examine);
		assertEquals("张三", user.identity.realname);
		assertEquals("410101199001011234", user.identity.idCard);
		assertEquals(hold, user.identity.holdImg);
		assertEquals(face, user.identity.faceImg);
		assertEquals(reverse, user.identity.reverseImg);
		assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
		// The status screen refreshes on result code 2017, as the rejected case below replays.
		assertEquals(2017, shadowOf(form).getResultCode());
	}

	@Test
	public void eachMissingPhotoShowsItsMessage() throws Exception {
		Activity form = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
		type(form, R.id.identity_authentication_edit_layout_name, "张三");
		type(form, R.id.identity_authentication_edit_layout_idcard, "410101199001011234");

		// Photos are checked in the order hand, front, back, and each click reports only the first
		// one missing.
		click(form, R.id.title_right_btn);
		assertEquals("请上传手持证件照", ShadowToast.getTextOfLatestToast());
		pickAndUpload(form, R.id.identity_authentication_edit_layout_hand_photo);
		click(form, R.id.title_right_btn);
		assertEquals("请上传身份证正面照", ShadowToast.getTextOfLatestToast());
		pickAndUpload(form, R.id.identity_authentication_edit_layout_id_positive);
		click(form, R.id.title_right_btn);
		assertEquals("请上传身份证背面照", ShadowToast.getTextOfLatestToast());

		// No check request was sent while any photo was missing, and the form stays open.
		assertNull(server.lastCall("user/check"));
		assertTrue(!form.isFinishing());
	}

	@Test
	public void statusShowsPanelsPhotosAndReopensFormWhenRejected() throws Exception {
		BackendServer.Identity identity = new BackendServer.Identity();
		identity.realname = "李四";
		identity.idCard = "410101199001015678";
		// Each image gets distinct bytes so each slot has its own id on the server.
		identity.holdImg = server.addImage("hold.jpg", new byte[]{1}).id;
		identity.faceImg = server.addImage("face.jpg", new byte[]{2}).id;
		identity.reverseImg = server.addImage("reverse.jpg", new byte[]{3}).id;
		server.user(TEL).identity = identity;

		// Examine "1" shows the pending panel with no right button, "3" shows the pass panel, and
		// "4" shows the no-pass panel with the see-photo link and a right button to verify again.
		server.setExamine(TEL, "1");
		Activity pending = openStatus();
		assertEquals("李四", text(pending, R.id.identify_authentication_info_layout_name));
		assertEquals("410101199001015678", text(pending, R.id.identify_authentication_info_layout_idcard));
		assertPanels(pending, View.VISIBLE, View.GONE, View.GONE);
		assertEquals(View.GONE, pending.findViewById(R.id.title_right_btn).getVisibility());

		server.setExamine(TEL, "3");
		assertPanels(openStatus(), View.GONE, View.VISIBLE, View.GONE);

		server.setExamine(TEL, "4");
		final Activity rejected = openStatus();
		assertPanels(rejected, View.GONE, View.GONE, View.VISIBLE);
		assertEquals(View.VISIBLE, rejected.findViewById(R.id.identify_authentication_info_layout_see_photo).getVisibility());
		assertEquals("认证", text(rejected, R.id.title_right_btn));

		// Tapping the front photo opens the viewer with only that image's URL.
		click(rejected, R.id.identify_authentication_info_layout_id_positive);
		Intent viewer = shadowOf(rejected).getNextStartedActivity();
		assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> images = viewer.getStringArrayListExtra("images");
		assertEquals(1, images.size());
		assertEquals(server.image(identity.faceImg).url, images.get(0));

		click(rejected, R.id.title_right_btn);
		Intent reopen = shadowOf(rejected).getNextStartedActivity();
		assertEquals(IdentityAuthenticationActivity.class.getName(), reopen.getComponent().getClassName());
		// Set before the result is delivered, so the refresh it triggers loads the pending state.
		server.setExamine(TEL, "1");
		// Delivers the form's 2017 result; the status screen reloads, and the test polls until the
		// pending panel shows.
		shadowOf(rejected).receiveResult(reopen, 2017, new Intent("action.UpdateUserInfoAfterLogin"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rejected.findViewById(R.id.identify_authentication_info_layout_pending).getVisibility() == View.VISIBLE;
			}
		});
		assertPanels(rejected, View.VISIBLE, View.GONE, View.GONE);
		assertEquals(View.GONE, rejected.findViewById(R.id.title_right_btn).getVisibility());
	}

	@Test
	public void photoTapsAfterStatusFailedDoNothing() throws Exception {
		// A new login for the same number replaces this session, so the status lookup fails and
		// sends the user to the log-in screen.
		server.newLogin(TEL);
		Activity status = openStatus();
		assertEquals(LoginActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
		click(status, R.id.identify_authentication_info_layout_hand_photo);
		click(status, R.id.identify_authentication_info_layout_id_positive);
		click(status, R.id.identify_authentication_info_layout_id_back);
		// With no status loaded, the photo taps start nothing.
		assertNull(shadowOf(status).getNextStartedActivity());
	}

	private Activity openStatus() throws Exception {
		// Counting calls before the screen opens lets the wait tell this screen's request apart
		// from earlier ones.
		final int before = countCalls("user/check_info");
		final Activity activity = Robolectric.buildActivity(IdentityAuthenticationInfoActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Also waiting for the loading dialog to close makes sure the response has been
				// applied to the views.
				return countCalls("user/check_info") > before && !latestDialogShowing();
			}
		});
		return activity;
	}

	/**
	 * Expected visibilities of the pending, pass and no-pass panels, in that order.
	 */
	private static void assertPanels(Activity status, int pending, int pass, int noPass) {
		assertEquals(pending, status.findViewById(R.id.identify_authentication_info_layout_pending).getVisibility());
		assertEquals(pass, status.findViewById(R.id.identify_authentication_info_layout_pass).getVisibility());
		assertEquals(noPass, status.findViewById(R.id.identify_authentication_info_layout_no_pass).getVisibility());
	}
}
