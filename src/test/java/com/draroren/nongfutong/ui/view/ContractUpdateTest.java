package com.draroren.nongfutong.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The contract edit form (ContractUpdateActivity) and what it saves through Contract/edit. */
@RunWith(BackendTestRunner.class)
public class ContractUpdateTest {
	private static final String TEL = "13800000001";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	@Test
	public void editsContractKeepsOldPhotoAndReloadsDetailAndList() throws Exception {
		final BackendServer.Contract c = server.addContract(TEL, "1201", "20");
		final String oldImg = server.addImage("old.jpg", new byte[]{1, 2}).id;
		c.imgIds.add(oldImg);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ContractInfoActivity.class).putExtra("contract_id", c.id);
		final Activity list = Robolectric.buildActivity(ContractManagementActivity.class).setup().get();
		final Activity detail = Robolectric.buildActivity(ContractInfoActivity.class, open).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.num.equals(text(detail, R.id.contract_info_contract_number)) && rows(list) == 1;
			}
		});

		final Activity activity = Robolectric.buildActivity(ContractUpdateActivity.class,
				new Intent(detail, ContractUpdateActivity.class).putExtra("contract_id", c.id)).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.num.equals(text(activity, R.id.contract_update_layout_contract_number));
			}
		});
		assertEquals("河口镇 - 河口村", text(activity, R.id.contract_update_layout_signing_unit));
		assertEquals("20", text(activity, R.id.contract_update_layout_signing_area));
		assertEquals(c.signTime.toString(), text(activity, R.id.contract_update_layout_signing_date));
		assertEquals(c.beginTime.toString(), text(activity, R.id.contract_update_layout_start_time));
		assertEquals(c.endTime.toString(), text(activity, R.id.contract_update_layout_end_time));
		GridView grid = (GridView) activity.findViewById(R.id.contract_update_grid);
		assertEquals(server.image(oldImg).url, grid.getAdapter().getItem(0));

		((EditText) activity.findViewById(R.id.contract_update_layout_contract_number)).setText("HT-2024-7");
		((EditText) activity.findViewById(R.id.contract_update_layout_signing_area)).setText("33.3");
		((EditText) activity.findViewById(R.id.contract_update_layout_signing_representative)).setText("王五");
		((EditText) activity.findViewById(R.id.contract_update_layout_representative_tel)).setText("13700000003");
		activity.findViewById(R.id.contract_update_layout_signing_date_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2024, 2, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-3-5", text(activity, R.id.contract_update_layout_signing_date));

		tap(grid, grid.getAdapter().getCount() - 1);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(photo(activity, "new.jpg"));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "图片上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		activity.findViewById(R.id.title_right_btn).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("HT-2024-7", c.num);
		assertEquals("33.3", c.area);
		assertEquals("王五", c.represent);
		assertEquals("13700000003", c.representTel);
		assertEquals(LocalDate.of(2024, 3, 5), c.signTime);
		assertEquals(2, c.imgIds.size());
		assertEquals(oldImg, c.imgIds.get(0));
		assertTrue(server.image(c.imgIds.get(1)).bytes.length > 0);

		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "HT-2024-7".equals(text(detail, R.id.contract_info_contract_number))
						&& "33.3".equals(firstRow(list).getSign_area());
			}
		});
		assertEquals("王五", text(detail, R.id.contract_info_signing_representative));
		assertEquals(2, ((GridView) detail.findViewById(R.id.contract_info_grid)).getAdapter().getCount());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int rows(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.contract_management_xlistview);
		return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount();
	}

	private static ContractManagementEntity firstRow(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.contract_management_xlistview);
		return (ContractManagementEntity) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getItem(0);
	}

	private static void tap(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A real JPEG in the app's cache. */
	private static String photo(Activity activity, String name) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		File file = new File(activity.getCacheDir(), name);
		ImageIO.write(image, "jpg", file);
		return file.getPath();
	}
}
