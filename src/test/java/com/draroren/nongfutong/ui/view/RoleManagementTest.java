/*
 * Tests role management against roles seeded on BackendServer. setUp logs in and fills role "1"
 * with a name, head, phone and address id, leaving the other roles empty. openEditor builds
 * ModifyingRoleInformationActivity from an intent carrying type and title, then waits until three
 * towns are listed, edit_info has been asked for that type and no dialog is showing. tapAndWaitFor
 * picks one row in the town, village or group picker and waits for the next list to fill, and row
 * reads rows past XListView's header. The tests cover the list of filled and empty roles, picking
 * an address and saving, refusal without a full address, and a village with no groups.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.clickItem;
import static com.draroren.nongfutong.AppTestSupport.countCalls;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.latestDialogShowing;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Roles: the list (RoleManage/index) and the editor (edit_info, town → village → group, edit). */
@RunWith(BackendTestRunner.class)
public class RoleManagementTest {
	private static final String TEL = "13800000027";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		BackendServer.Role coop = server.user(TEL).roles.get("1");
		coop.name = "城关农民合作社";
		coop.headName = "王五";
		coop.tel = "13900000001";
		// The server turns this id into the town, village and group names the list shows below.
		coop.addressId = "110102";
	}

	@Test
	public void listShowsRolesAndSavedRoleReloadsIt() throws Exception {
		Activity list = Robolectric.buildActivity(RoleManagementActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.role_management_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Five roles, each with a row whether it has details or not.
				return listView.getAdapter().getCount() == 5;
			}
		});
		View filled = row(listView, 0);
		assertEquals("农民合作社", text(filled, R.id.role_management_list_item_title));
		assertEquals("城关农民合作社", text(filled, R.id.role_management_list_item_name));
		assertEquals("王五", text(filled, R.id.role_management_list_item_people));
		assertEquals("13900000001", text(filled, R.id.role_management_list_item_tele_phone));
		// The stored address is shown as three names joined by " - ".
		assertEquals("城关镇 - 东关村 - 第二村民组", text(filled, R.id.role_management_list_item_address));
		assertEquals(View.VISIBLE, filled.findViewById(R.id.role_management_list_item_content_layout).getVisibility());
		View empty = row(listView, 1);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.role_management_list_item_nocontent_layout).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.role_management_list_item_content_layout).getVisibility());

		// Row 1's modify button opens the editor for role type "2", which is then built from the
		// same intent.
		empty.findViewById(R.id.role_management_list_item_modify).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(ModifyingRoleInformationActivity.class.getName(), edit.getComponent().getClassName());
		Activity editor = openEditor(edit);
		// The role name comes from the intent's title, and an empty role starts with a blank
		// address.
		assertEquals("家庭农场", text(editor, R.id.modifying_role_information_role));
		assertEquals("", text(editor, R.id.modifying_role_information_group));

		// Tapping the address field opens the town and village picker.
		click(editor, R.id.modifying_role_information_group);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.modifying_role_information_layout_town_village).getVisibility());
		tapAndWaitFor(editor, R.id.modifying_role_information_layout_town_list, 1, R.id.modifying_role_information_layout_village_list, 2);
		// Town row 1 sends town "12"; village row 1 then sends "1202"; group row 1 gives the saved
		// id "120202".
		assertEquals("12", server.lastCall("city/village").params.get("town"));
		tapAndWaitFor(editor, R.id.modifying_role_information_layout_village_list, 1, R.id.modifying_role_information_layout_group_list, 2);
		assertEquals("1202", server.lastCall("city/group").params.get("village"));
		clickItem((ListView) editor.findViewById(R.id.modifying_role_information_layout_group_list), 1);
		assertEquals("河口镇 - 柳树村 - 第二村民组", text(editor, R.id.modifying_role_information_group));
		// Picking a group completes the address and closes the picker.
		assertEquals(View.GONE, editor.findViewById(R.id.modifying_role_information_layout_town_village).getVisibility());

		type(editor, R.id.modifying_role_information_company, "柳树家庭农场");
		type(editor, R.id.modifying_role_information_people, "赵六");
		type(editor, R.id.modifying_role_information_phone, "13900000002");
		click(editor, R.id.title_right_btn);
		waitFor(finishing(editor));
		BackendServer.Role saved = server.user(TEL).roles.get("2");
		assertEquals("柳树家庭农场", saved.name);
		assertEquals("赵六", saved.headName);
		assertEquals("13900000002", saved.tel);
		assertEquals("120202", saved.addressId);
		// The list reloads after the editor finishes; waiting for row 1's new name shows the
		// reload reached the screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "柳树家庭农场".equals(text(row(listView, 1), R.id.role_management_list_item_name));
			}
		});
		assertEquals(View.VISIBLE, row(listView, 1).findViewById(R.id.role_management_list_item_content_layout).getVisibility());
	}

	@Test
	public void savingWithoutAddressShowsMessage() throws Exception {
		Activity empty = openEditor(editIntent("2", "家庭农场"));
		click(empty, R.id.title_right_btn);
		// An empty role with nothing picked is refused.
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

		// a town alone is no address: tapping one drops the role's stored address
		Activity filled = openEditor(editIntent("1", "农民合作社"));
		assertEquals("城关镇 - 东关村 - 第二村民组", text(filled, R.id.modifying_role_information_group));
		// Picking town 2 leaves no village or group, so the role's stored full address no longer
		// counts.
		tapAndWaitFor(filled, R.id.modifying_role_information_layout_town_list, 2, R.id.modifying_role_information_layout_village_list, 2);
		// Resetting toasts means the assertion below sees this save's toast, not the earlier one
		// with the same text.
		ShadowToast.reset();
		click(filled, R.id.title_right_btn);
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());

		// Neither save sent rolemanage/edit, and both editors stay open.
		assertNull(server.lastCall("rolemanage/edit"));
		assertFalse(empty.isFinishing());
		assertFalse(filled.isFinishing());
	}

	@Test
	public void villageWithoutGroupsHidesPreviousGroups() throws Exception {
		Activity editor = openEditor(editIntent("2", "家庭农场"));
		tapAndWaitFor(editor, R.id.modifying_role_information_layout_town_list, 2, R.id.modifying_role_information_layout_village_list, 2);
		// Village 0 of town 2 has one group, which fills the group list before the switch.
		tapAndWaitFor(editor, R.id.modifying_role_information_layout_village_list, 0, R.id.modifying_role_information_layout_group_list, 1);
		final View groups = editor.findViewById(R.id.modifying_role_information_layout_group_list);
		clickItem((ListView) editor.findViewById(R.id.modifying_role_information_layout_village_list), 1);
		// Village 1 of town 2 shows town and village without a group, and its request sends
		// village "1302".
		assertEquals("杨集乡 - 王庄村", text(editor, R.id.modifying_role_information_group));
		// the empty group reply hides the first village's groups
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getVisibility() == View.GONE;
			}
		});
		assertEquals("1302", server.lastCall("city/group").params.get("village"));
	}

	private static Intent editIntent(String type, String title) {
		return new Intent(RuntimeEnvironment.getApplication(), ModifyingRoleInformationActivity.class)
				.putExtra("type", type).putExtra("title", title);
	}

	/** Opens the editor and waits for its towns and the role's stored details. */
	private Activity openEditor(Intent intent) throws Exception {
		final int before = countCalls("rolemanage/edit_info");
		final Activity editor = Robolectric.buildActivity(ModifyingRoleInformationActivity.class, intent).setup().get();
		final ListView towns = (ListView) editor.findViewById(R.id.modifying_role_information_layout_town_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return towns.getAdapter().getCount() == 3 && countCalls("rolemanage/edit_info") > before && !latestDialogShowing();
			}
		});
		// The editor asks edit_info for the role type it was opened with.
		assertEquals(intent.getStringExtra("type"), server.lastCall("rolemanage/edit_info").params.get("type"));
		return editor;
	}

	/** Taps a row of one picker list and waits until the next list shows its rows. */
	private static void tapAndWaitFor(Activity editor, int listId, int position, int nextId, final int rows) throws Exception {
		final ListView next = (ListView) editor.findViewById(nextId);
		// Hiding the list first keeps a list already visible from an earlier pick, with the same
		// row count, from ending the wait.
		next.setVisibility(View.GONE);
		clickItem((ListView) editor.findViewById(listId), position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list must be shown, hold the expected rows and have no dialog over it before
				// the next tap.
				return next.getVisibility() == View.VISIBLE && next.getAdapter().getCount() == rows && !latestDialogShowing();
			}
		});
	}

	/** The list's row for the role at index (after XListView's header). */
	private static View row(ListView list, int index) {
		// XListView puts a header at position 0, so role index 0 is adapter position 1.
		return list.getAdapter().getView(index + 1, null, list);
	}
}
