/*
 * Checks the full-screen image viewer and the example photo screen. open starts the viewer with a
 * list of image URLs and an optional start index in the "id" extra, then idles the main looper so
 * the pager is set up. picture stores a PNG on the in-process server and returns its URL. Each
 * picture has a different size, so the loaded images can be told apart by their shape.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.pictureBytes;
import static com.draroren.nongfutong.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The image viewer and the example photo screen. */
@RunWith(BackendTestRunner.class)
public class ImageViewPagerActivityTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
	}

	private ImageViewPagerActivity open(ArrayList<String> images, String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewPagerActivity.class)
				.putStringArrayListExtra("images", images).putExtra("id", id);
		ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A picture on the server whose shape (width:height) tells it apart. */
	private String picture(int width, int height) {
		// The colour is the same for every picture and only the size differs; the size also goes
		// into the file name, so each upload is distinct.
		byte[] png = pictureBytes(width, height, 0xff336699, Bitmap.CompressFormat.PNG);
		return server.addImage("p" + width + "x" + height + ".png", png).url;
	}

	@Test
	public void showsImagesFromIndexCountsAndTapCloses() throws Exception {
		ArrayList<String> images = new ArrayList<String>();
		images.add(picture(40, 10));
		images.add(picture(10, 40));
		images.add(picture(20, 20));
		// The index arrives as the string "1" and selects the second image, which the counter
		// shows as "2/3".
		ImageViewPagerActivity activity = open(images, "1");
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.hacky_view);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", text(activity, R.id.view_index));
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());

		// Each loaded drawable adds the sign of width minus height: 40x10 gives 1, 10x40 gives -1
		// and 20x20 gives 0. Three distinct values therefore mean all three pictures were decoded
		// into the pager's children.
		final Set<Integer> shapes = new HashSet<Integer>();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shapes.clear();
				for (int i = 0; i < pager.getChildCount(); i++) {
					Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
					if (d instanceof GlideBitmapDrawable) {
						shapes.add(Integer.signum(d.getIntrinsicWidth() - d.getIntrinsicHeight()));
					}
				}
				return shapes.size() == 3;
			}
		});

		// The counter label updates once the main looper has run.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/3", text(activity, R.id.view_index));

		assertFalse(activity.isFinishing());
		// Tapping an image finishes the viewer.
		pager.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startsAtFirstWithoutIndexAndBackButtonCloses() {
		ArrayList<String> images = new ArrayList<String>();
		// This URL names a file the server never stored; the test checks only the index and the
		// counter, not the loading.
		images.add(BackendServer.FILE_HOST + "/none.png");
		// Without an id, the viewer starts at the first image.
		ImageViewPagerActivity activity = open(images, null);
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.hacky_view)).getCurrentItem());
		assertEquals("1/1", text(activity, R.id.view_index));
		activity.findViewById(R.id.image_view_pager_layout_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void examplePhotoOpensWithTitle() {
		// The example screen needs no extras, and its left title button closes it.
		SeePhotoActivity activity = Robolectric.buildActivity(SeePhotoActivity.class).setup().get();
		assertEquals("照片示例", text(activity, R.id.title_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_left_btn).getVisibility());
		activity.findViewById(R.id.title_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
