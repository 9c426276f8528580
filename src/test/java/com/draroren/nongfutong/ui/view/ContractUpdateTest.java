/*
 * Checks the contract edit form under Robolectric against the in-process BackendServer. The form
 * loads the contract by "contract_id" and fills its fields, its photo grid and its town list
 * asynchronously, so tests wait on the contract number before typing. Edits post to the server,
 * which updates the seeded Contract object in place, so tests read that object directly after the
 * form finishes. A detail screen and a list built beforehand must both reload after the save, and
 * new photos upload at pick time, one upload per pick.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.answerPhotoPicker;
import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.clickItem;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.pickDate;
import static com.draroren.nongfutong.AppTestSupport.rowCount;
import static com.draroren.nongfutong.AppTestSupport.rows;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The contract edit form (ContractUpdateActivity) and what it saves through Contract/edit. */
@RunWith(BackendTestRunner.class)
public class ContractUpdateTest {
	/**
	 * Number every test logs in as and seeds contracts under.
	 */
	private static final String TEL = "13800000001";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	@Test
	public void editsContractKeepsOldPhotoAndReloadsDetailAndList() throws Exception {
		// Contract with village "1201" and area "20"; the image attached next is the old photo the
		// edit must keep in first place.
		final BackendServer.Contract c = server.addContract(TEL, "1201", "20");
		final String oldImg = server.addImage("old.jpg", new byte[]{1, 2}).id;
		c.imgIds.add(oldImg);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ContractInfoActivity.class).putExtra("contract_id", c.id);
		// The list and the detail are built before the edit and kept alive so both can be seen to
		// reload after the save; the wait ensures both have loaded first.
		Activity list = Robolectric.buildActivity(ContractManagementActivity.class).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.contract_management_xlistview);
		final Activity detail = Robolectric.buildActivity(ContractInfoActivity.class, open).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.num.equals(text(detail, R.id.contract_info_contract_number)) && rowCount(rows) == 1;
			}
		});

		// The form loads asynchronously, so the next wait on the contract number ensures every
		// field is filled before reading.
		final Activity activity = Robolectric.buildActivity(ContractUpdateActivity.class,
				new Intent(detail, ContractUpdateActivity.class).putExtra("contract_id", c.id)).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.num.equals(text(activity, R.id.contract_update_layout_contract_number));
			}
		});
		// Village "1201" displays as "河口镇 - 河口村".
		assertEquals("河口镇 - 河口村", text(activity, R.id.contract_update_layout_signing_unit));
		assertEquals("20", text(activity, R.id.contract_update_layout_signing_area));
		assertEquals(c.signTime.toString(), text(activity, R.id.contract_update_layout_signing_date));
		assertEquals(c.beginTime.toString(), text(activity, R.id.contract_update_layout_start_time));
		assertEquals(c.endTime.toString(), text(activity, R.id.contract_update_layout_end_time));
		GridView grid = (GridView) activity.findViewById(R.id.contract_update_grid);
		// An existing photo appears in the grid as its server url at position 0, ahead of the add
		// cell.
		assertEquals(server.image(oldImg).url, grid.getAdapter().getItem(0));

		type(activity, R.id.contract_update_layout_contract_number, "HT-2024-7");
		type(activity, R.id.contract_update_layout_signing_area, "33.3");
		type(activity, R.id.contract_update_layout_signing_representative, "王五");
		type(activity, R.id.contract_update_layout_representative_tel, "13700000003");
		pickDate(activity, R.id.contract_update_layout_signing_date_layout, 2024, 2, 5);
		assertEquals("2024-3-5", text(activity, R.id.contract_update_layout_signing_date));

		// The add cell is the last grid item; the first pick uploads new.jpg and toasts on
		// success.
		clickItem(grid, grid.getAdapter().getCount() - 1);
		answerPhotoPicker(activity, shadowOf(activity).getNextStartedActivity(), writeJpeg(activity, "new.jpg"));
		AppTestSupport.waitFor(toastIs("图片上传成功"));
		// a second pick uploads only its own picture
		final int toasts = ShadowToast.shownToastCount();
		// The toast count saved above makes the wait need a fresh success toast; two upload calls
		// in total show the second pick did not send new.jpg again.
		clickItem(grid, grid.getAdapter().getCount() - 1);
		answerPhotoPicker(activity, shadowOf(activity).getNextStartedActivity(), writeJpeg(activity, "new2.jpg"));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts && "图片上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(2, AppTestSupport.countCalls("upload/picture"));

		// The save posts the edit; the seeded object c is updated in place, so its fields are read
		// directly once the form finishes.
		activity.findViewById(R.id.title_right_btn).performClick();
		AppTestSupport.waitFor(finishing(activity));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("HT-2024-7", c.num);
		assertEquals("33.3", c.area);
		assertEquals("王五", c.represent);
		assertEquals("13700000003", c.representTel);
		assertEquals(LocalDate.of(2024, 3, 5), c.signTime);
		// The old image plus the two new uploads give three ids, and the old one stays first.
		assertEquals(3, c.imgIds.size());
		assertEquals(oldImg, c.imgIds.get(0));
		assertTrue(server.image(c.imgIds.get(1)).bytes.length > 0);

		// Both screens reload after the save; the wait needs the new number on the detail and the
		// new area in the list's first row.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "HT-2024-7".equals(text(detail, R.id.contract_info_contract_number))
						&& "33.3".equals(rows(rows, ContractManagementEntity.class).get(0).getSign_area());
			}
		});
		assertEquals("王五", text(detail, R.id.contract_info_signing_representative));
		assertEquals(3, ((GridView) detail.findViewById(R.id.contract_info_grid)).getAdapter().getCount());
	}

	@Test
	public void editSendsPickedPeriodAndVillage() throws Exception {
		final BackendServer.Contract c = server.addContract(TEL, "1201", "20");
		final Activity activity = Robolectric.buildActivity(ContractUpdateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ContractUpdateActivity.class).putExtra("contract_id", c.id)).setup().get();
		final ListView towns = (ListView) activity.findViewById(R.id.contract_update_layout_town_list);
		final ListView villages = (ListView) activity.findViewById(R.id.contract_update_layout_village_list);
		// Reused after each town tap, since tapping a town shows the village list.
		Callable<Boolean> villagesShown = new Callable<Boolean>() {
			public Boolean call() {
				return villages.getVisibility() == View.VISIBLE;
			}
		};
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.num.equals(text(activity, R.id.contract_update_layout_contract_number)) && towns.getAdapter().getCount() == 3;
			}
		});
		// The end is picked first, then a start before it, so neither is refused; month 0 displays
		// as 1.
		pickDate(activity, R.id.contract_update_layout_end_time_layout, 2040, 0, 1);
		pickDate(activity, R.id.contract_update_layout_start_time_layout, 2030, 0, 2);
		assertEquals("2030-1-2", text(activity, R.id.contract_update_layout_start_time));
		assertEquals("2040-1-1", text(activity, R.id.contract_update_layout_end_time));

		// another town drops the contract's village until one of its own is picked
		click(activity, R.id.contract_update_layout_signing_unit_layout);
		// Town 2 is picked and the panel is closed without a village, so the save is refused.
		clickItem(towns, 2);
		AppTestSupport.waitFor(villagesShown);
		click(activity, R.id.contract_update_layout_glass);
		click(activity, R.id.title_right_btn);
		assertEquals("请选择签约单位", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.contract_update_layout_signing_unit_layout);
		// Town 1, village 1 shows "河口镇 - 柳树村", and it is saved as village "1202".
		clickItem(towns, 1);
		AppTestSupport.waitFor(villagesShown);
		clickItem(villages, 1);
		assertEquals("河口镇 - 柳树村", text(activity, R.id.contract_update_layout_signing_unit));

		// "." is refused as an area; "21" then lets the save go through.
		type(activity, R.id.contract_update_layout_signing_area, ".");
		click(activity, R.id.title_right_btn);
		assertEquals("请输入签约面积", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.contract_update_layout_signing_area, "21");
		click(activity, R.id.title_right_btn);
		AppTestSupport.waitFor(finishing(activity));
		// The server record holds the newly picked village and the period chosen above.
		assertEquals("1202", c.villageId);
		assertEquals(LocalDate.of(2030, 1, 2), c.beginTime);
		assertEquals(LocalDate.of(2040, 1, 1), c.endTime);
	}
}
