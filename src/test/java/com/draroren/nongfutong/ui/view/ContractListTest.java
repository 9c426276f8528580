/*
 * Covers the contract list and the contract detail under Robolectric against the in-process
 * BackendServer. The list test seeds more contracts than one page holds, then walks through
 * load-more, the update broadcast, pull-down, a row tap and the add button, checking the page
 * parameter the server recorded for each load. The detail test attaches images straight onto the
 * server record and checks the fields, the photo viewer intent and the edit intent. Loads are
 * asynchronous, so checks wait on row counts or adapter sizes first.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.clickItem;
import static com.draroren.nongfutong.AppTestSupport.pullDown;
import static com.draroren.nongfutong.AppTestSupport.rows;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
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

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The contract list (ContractManagementActivity) and the contract detail (ContractInfoActivity). */
@RunWith(BackendTestRunner.class)
public class ContractListTest {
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
	public void listPagesRefreshesAndOpensRowsAndAdd() throws Exception {
		// Twelve contracts with areas "10" to "21" in insertion order; the list shows the newest
		// first, so page 1 holds "21" down to "12" and page 2 adds "11" and "10".
		for (int i = 0; i < 12; i++) {
			server.addContract(TEL, "1101", String.valueOf(10 + i));
		}
		final Activity activity = Robolectric.buildActivity(ContractManagementActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.contract_management_xlistview);
		// A page is ten rows, and the first row is "21", the last contract added.
		waitForRows(list, 10);
		assertEquals("21", rows(list, ContractManagementEntity.class).get(0).getSign_area());

		// load-more brings page 2 and appends it
		((View) activity.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		// The footer content's parent is the clickable load-more view; after it the list holds 12
		// rows, the request carried page "2", and the last row is "10".
		waitForRows(list, 12);
		assertEquals("2", server.lastCall("contract/index").params.get("page"));
		assertEquals("10", rows(list, ContractManagementEntity.class).get(11).getSign_area());

		// a contract added through the form reloads page 1 in place of the rows
		server.addContract(TEL, "1101", "50");
		// Sending "action.UpdateContract" triggers the reload, so the list drops back to ten rows
		// with the new "50" first and the request carries page "1".
		activity.sendBroadcast(new Intent("action.UpdateContract"));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, ContractManagementEntity.class).get(0).getSign_area().equals("50");
			}
		});
		assertEquals(10, AppTestSupport.rowCount(list));
		assertEquals("1", server.lastCall("contract/index").params.get("page"));

		// pull-to-refresh fetches page 1 again
		server.addContract(TEL, "1201", "99");
		// The pull-down must also replace the rows with a fresh page 1, so "99" becomes first and
		// the count stays at ten.
		pullDown(list);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, ContractManagementEntity.class).get(0).getSign_area().equals("99");
			}
		});
		assertEquals(10, AppTestSupport.rowCount(list));
		assertEquals("1", server.lastCall("contract/index").params.get("page"));
		// Adapter position 2 is rows index 1 because of the one leading row, which is why the
		// detail intent is compared with rows index 1.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("城关镇 - 东关村", text(row, R.id.item_contract_management_sign_address));

		// a row opens its detail
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContractInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(rows(list, ContractManagementEntity.class).get(1).getId(), detail.getStringExtra("contract_id"));

		// the right button "添加" opens the form
		TextView add = (TextView) activity.findViewById(R.id.title_right_btn);
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals("添加", add.getText().toString());
		add.performClick();
		assertEquals(ContractAddActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noContractsShowsEmptyView() throws Exception {
		// No contracts are seeded, so the no-data view shows and the list itself is hidden.
		final Activity activity = Robolectric.buildActivity(ContractManagementActivity.class).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.contract_management_no_data).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, activity.findViewById(R.id.contract_management_xlistview).getVisibility());
	}

	@Test
	public void detailShowsContractAndOpensPhotosAndEdit() throws Exception {
		// Two images are added straight onto the server record, so the detail fetch returns two
		// photo urls for the grid.
		BackendServer.Contract c = server.addContract(TEL, "1102", "35.5");
		c.imgIds.add(server.addImage("a.jpg", new byte[]{1}).id);
		c.imgIds.add(server.addImage("b.jpg", new byte[]{2}).id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractInfoActivity.class).putExtra("contract_id", c.id);
		final Activity activity = Robolectric.buildActivity(ContractInfoActivity.class, intent).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.contract_info_grid);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2;
			}
		});
		assertEquals(c.num, text(activity, R.id.contract_info_contract_number));
		assertEquals("城关镇 - 西关村", text(activity, R.id.contract_info_signing_unit));
		assertEquals("35.5", text(activity, R.id.contract_info_signing_area));
		// Representative and phone were never set, so both show the placeholder "未填写".
		assertEquals("未填写", text(activity, R.id.contract_info_signing_representative));
		assertEquals("未填写", text(activity, R.id.contract_info_tel));
		// The land period is the start and end dates joined with "~", each in LocalDate's ISO
		// text.
		assertEquals(c.beginTime + "~" + c.endTime, text(activity, R.id.contract_info_land_date));
		assertEquals(c.signTime.toString(), text(activity, R.id.contract_info_signing_date));

		// Tapping photo 1 opens the viewer with "id" "1", the tapped index as text, and all image
		// urls in server order.
		clickItem(grid, 1);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("1", viewer.getStringExtra("id"));
		ArrayList<String> urls = viewer.getStringArrayListExtra("images");
		assertEquals(2, urls.size());
		assertEquals(server.image(c.imgIds.get(1)).url, urls.get(1));

		// The title button opens the edit form with the same contract id.
		click(activity, R.id.title_right_btn);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContractUpdateActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(c.id, edit.getStringExtra("contract_id"));
	}
}
