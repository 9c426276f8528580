/*
 * Exercises the contract form under Robolectric against the in-process BackendServer. Towns and
 * villages load into two lists behind the signing-unit row, three date rows are set through
 * pickDate, and photos come back from the picker and upload at once. The title button posts the
 * form. Tests check the form's validation toasts, the contract the server stored, and that the
 * main screen's count and the contract list, built before the form, reload after an add. Every
 * load is asynchronous, so each step waits for the adapter or toast it depends on before the next
 * click.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.answerPhotoPicker;
import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.clickItem;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.pickDate;
import static com.draroren.nongfutong.AppTestSupport.rowCount;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The contract form (ContractAddActivity): unit, dates through their pickers, photos, Contract/add. */
@RunWith(BackendTestRunner.class)
public class ContractAddTest {
	/**
	 * Number every test logs in as; server.contracts(TEL) reads back contracts saved under it.
	 */
	private static final String TEL = "13800000001";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	@Test
	public void addsContractAndReloadsListAndMine() throws Exception {
		// The main screen and the list are built first and kept alive so the test can show that
		// both reload when the form saves; the mine tap shows the count read below.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mine).performClick();
		final Activity list = Robolectric.buildActivity(ContractManagementActivity.class).setup().get();
		// Baseline before the add: the count reads "共0份" and the list shows its no-data view; the
		// final check must see both change.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "共0份".equals(text(main, R.id.mine_how_many))
						&& list.findViewById(R.id.contract_management_no_data).getVisibility() == View.VISIBLE;
			}
		});

		Activity activity = Robolectric.buildActivity(ContractAddActivity.class).setup().get();
		final ListView towns = (ListView) activity.findViewById(R.id.contract_add_layout_town_list);
		final ListView villages = (ListView) activity.findViewById(R.id.contract_add_layout_village_list);
		// The form fetches towns on create; waiting for three entries ensures the town list is
		// filled before the unit row opens it.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return towns.getAdapter().getCount() == 3;
			}
		});
		activity.findViewById(R.id.contract_add_layout_signing_unit_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contract_add_layout_town_village).getVisibility());
		// Town item 1 triggers a village fetch; its request carries town "12" and returns the two
		// villages awaited next.
		clickItem(towns, 1);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return villages.getVisibility() == View.VISIBLE && villages.getAdapter().getCount() == 2;
			}
		});
		assertEquals("12", server.lastCall("city/village").params.get("town"));
		// Village item 1 completes the unit: the town and village names are joined with " - ", the
		// panel closes, and this pick becomes the stored villageId "1202".
		clickItem(villages, 1);
		assertEquals("河口镇 - 柳树村", text(activity, R.id.contract_add_layout_signing_unit));
		assertEquals(View.GONE, activity.findViewById(R.id.contract_add_layout_town_village).getVisibility());

		// pickDate takes a zero-based month as Calendar does, so 2024, 2, 5 displays as "2024-3-5"
		// and is stored as 5 March 2024.
		pickDate(activity, R.id.contract_add_layout_signing_date_layout, 2024, 2, 5);
		pickDate(activity, R.id.contract_add_layout_start_time_layout, 2024, 2, 10);
		pickDate(activity, R.id.contract_add_layout_end_time_layout, 2034, 2, 9);
		assertEquals("2024-3-5", text(activity, R.id.contract_add_layout_signing_date));
		assertEquals("2024-3-10", text(activity, R.id.contract_add_layout_start_time));
		assertEquals("2034-3-9", text(activity, R.id.contract_add_layout_end_time));
		type(activity, R.id.contract_add_layout_signing_area, "56.5");
		type(activity, R.id.contract_add_layout_signing_representative, "李四");
		type(activity, R.id.contract_add_layout_representative_tel, "13900000002");

		// Two JPEG files go through the picker and upload at once; the success toast must come
		// before the save so their ids are part of the post.
		addPhotos(activity, writeJpeg(activity, "p1.jpg"), writeJpeg(activity, "p2.jpg"));
		AppTestSupport.waitFor(toastIs("图片上传成功"));

		activity.findViewById(R.id.title_right_btn).performClick();
		// The form finishes only after the add succeeds, so the server record is read after this
		// wait.
		AppTestSupport.waitFor(finishing(activity));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		BackendServer.Contract c = server.contracts(TEL).get(0);
		assertEquals("1202", c.villageId);
		assertEquals("56.5", c.area);
		assertEquals("李四", c.represent);
		assertEquals("13900000002", c.representTel);
		assertEquals(LocalDate.of(2024, 3, 5), c.signTime);
		assertEquals(LocalDate.of(2024, 3, 10), c.beginTime);
		assertEquals(LocalDate.of(2034, 3, 9), c.endTime);
		// Both upload ids are stored, and the first points at an image with bytes, so the file
		// content reached the server.
		assertEquals(2, c.imgIds.size());
		assertTrue(server.image(c.imgIds.get(0)).bytes.length > 0);

		final ListView rows = (ListView) list.findViewById(R.id.contract_management_xlistview);
		// The count and the list update through the app's own reload after the add; polling waits
		// until both show one contract.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "共1份".equals(text(main, R.id.mine_how_many))
						&& rowCount(rows) == 1;
			}
		});
		assertEquals(View.VISIBLE, rows.getVisibility());
	}

	@Test
	public void datePickersCorrectFutureSigningAndInvertedPeriod() throws Exception {
		Activity activity = Robolectric.buildActivity(ContractAddActivity.class).setup().get();
		// Both calendars come from the clock, so the test holds on any run date: a signing date
		// three days ahead is refused and the field falls back to today.
		Calendar today = Calendar.getInstance();
		Calendar future = Calendar.getInstance();
		future.add(Calendar.DAY_OF_MONTH, 3);
		pickDate(activity, R.id.contract_add_layout_signing_date_layout,
				future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH));
		assertEquals("时间选择错误", ShadowToast.getTextOfLatestToast());
		// Expected text adds 1 to Calendar.MONTH, matching how the form displays months.
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH),
				text(activity, R.id.contract_add_layout_signing_date));

		// With a start of 10 January 2021, an end of 5 January is refused, and the end field shows
		// the start date "2021-1-10".
		pickDate(activity, R.id.contract_add_layout_start_time_layout, 2021, 0, 10);
		pickDate(activity, R.id.contract_add_layout_end_time_layout, 2021, 0, 5);
		assertEquals("结束时间不可小于开始时间，请重新选择", ShadowToast.getTextOfLatestToast());
		assertEquals("2021-1-10", text(activity, R.id.contract_add_layout_end_time));

		// Moving the start to 1 June 2022, after that end, is refused too, and the start keeps
		// "2021-1-10".
		pickDate(activity, R.id.contract_add_layout_start_time_layout, 2022, 5, 1);
		assertEquals("开始时间不可大于结束时间，请重新选择", ShadowToast.getTextOfLatestToast());
		assertEquals("2021-1-10", text(activity, R.id.contract_add_layout_start_time));
	}

	@Test
	public void gotoContractFillsUnitAndAreaAndNeedsPhoto() throws Exception {
		// Passing this entity as "contract" with type "1" pre-fills unit and area, and in that
		// mode the unit row no longer opens the town/village panel.
		ContractManagementEntity contract = new ContractManagementEntity();
		contract.setSign_address("城关镇 - 南街村");
		contract.setVillage_id("1103");
		contract.setSign_area("8.5");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractAddActivity.class)
				.putExtra("contract", contract).putExtra("type", "1");
		Activity activity = Robolectric.buildActivity(ContractAddActivity.class, intent).setup().get();
		assertEquals("城关镇 - 南街村", text(activity, R.id.contract_add_layout_signing_unit));
		assertEquals("8.5", text(activity, R.id.contract_add_layout_signing_area));
		activity.findViewById(R.id.contract_add_layout_signing_unit_layout).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.contract_add_layout_town_village).getVisibility());

		pickDate(activity, R.id.contract_add_layout_signing_date_layout, 2024, 2, 5);
		pickDate(activity, R.id.contract_add_layout_start_time_layout, 2024, 2, 10);
		pickDate(activity, R.id.contract_add_layout_end_time_layout, 2025, 2, 9);
		// Unit, area and all three dates are set, so only the missing photo blocks the save, and
		// no contract/add call is made.
		click(activity, R.id.title_right_btn);
		assertEquals("请上传合同照片", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCall("contract/add"));
	}

	@Test
	public void changingTownDropsVillageChosenBefore() throws Exception {
		Activity activity = Robolectric.buildActivity(ContractAddActivity.class).setup().get();
		final ListView towns = (ListView) activity.findViewById(R.id.contract_add_layout_town_list);
		final ListView villages = (ListView) activity.findViewById(R.id.contract_add_layout_village_list);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return towns.getAdapter().getCount() == 3;
			}
		});
		click(activity, R.id.contract_add_layout_signing_unit_layout);
		clickItem(towns, 1);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return villages.getVisibility() == View.VISIBLE && villages.getAdapter().getCount() == 2;
			}
		});
		// Village item 0 under town 1 sets a full unit, giving the form a village that the next
		// town change must drop.
		clickItem(villages, 0);
		assertEquals("河口镇 - 河口村", text(activity, R.id.contract_add_layout_signing_unit));

		click(activity, R.id.contract_add_layout_signing_unit_layout);
		// Choosing town 2 and closing the panel through the glass view leaves only the town name
		// as the unit, so the save is refused asking for a unit.
		clickItem(towns, 2);
		click(activity, R.id.contract_add_layout_glass);
		assertEquals("杨集乡", text(activity, R.id.contract_add_layout_signing_unit));
		click(activity, R.id.title_right_btn);
		assertEquals("请选择签约单位", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void areaOfOnlyAPointIsAskedForAgain() throws Exception {
		Activity activity = Robolectric.buildActivity(ContractAddActivity.class).setup().get();
		// A lone "." is not taken as an area, so the save asks for the area again instead of
		// posting.
		type(activity, R.id.contract_add_layout_signing_area, ".");
		click(activity, R.id.title_right_btn);
		assertEquals("请输入签约面积", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the add cell and returns the picked files as the picker does. */
	private static void addPhotos(Activity activity, String... paths) {
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.contract_update_grid);
		// The add cell is the grid's last item, so its index is count minus one.
		clickItem(grid, grid.getAdapter().getCount() - 1);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		answerPhotoPicker(activity, picker, paths);
		// Idling the main looper runs the form's handling of the picker result, so the uploads
		// have started before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
