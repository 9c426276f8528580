/*
 * Drives the bank-card screens under Robolectric against the in-process BackendServer. Each test
 * seeds cards for one logged-in number, builds the list, detail or edit activity, then checks the
 * views and the cards the server ends up storing. Screens are chained by reading the intent each
 * one starts through its shadow and building the next activity from that intent, so extras such as
 * "id" arrive exactly as the app sent them. Loads and saves finish asynchronously, so the tests
 * poll with waitFor, waitForRows and waitForText before asserting.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.clickItem;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.pickAndUpload;
import static com.draroren.nongfutong.AppTestSupport.pullDown;
import static com.draroren.nongfutong.AppTestSupport.rows;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static com.draroren.nongfutong.AppTestSupport.waitForRows;
import static com.draroren.nongfutong.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Bank cards of a verified user: list (User/mine_card), card (card_edit_info), add and edit. */
@RunWith(BackendTestRunner.class)
public class CardManagementTest {
	/**
	 * Number every test logs in as and seeds cards under; server.cards(TEL) reads back what the
	 * screens saved for it.
	 */
	private static final String TEL = "13800000017";

	/**
	 * Fresh handle from AppTestSupport in each setUp; tests read both its stored cards and its
	 * recorded calls to check what the app sent.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// Login and the examine value are set before any activity is built, so the screens' first
		// requests already run as this account.
		loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		server.setExamine(TEL, "3");
	}

	@Test
	public void listRefreshesAndAddedCardReloadsIt() throws Exception {
		// Seeded before the list activity exists, so its first load returns exactly this one card.
		server.addCard(TEL, "张三", "6228480000000000011", "农业银行城关支行", "工资卡");
		Activity list = Robolectric.buildActivity(CardManagementActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.card_management_list);
		waitForRows(listView, 1);
		// Adapter position 1, not 0: the adapter holds one leading row ahead of the cards, so the
		// single card sits at position 1.
		View row = listView.getAdapter().getView(1, null, listView);
		assertEquals("农业银行城关支行", text(row, R.id.item_card_management_bank_name));
		assertEquals("张三", text(row, R.id.item_card_management_realname));
		assertEquals("6228480000000000011", text(row, R.id.item_card_management_card_num));
		assertEquals("工资卡", text(row, R.id.item_card_management_tab));

		// Added only on the server, with an empty tab; the open list shows it only after the
		// pull-down below.
		server.addCard(TEL, "张三", "6228480000000000022", "农业银行河口支行", "");
		pullDown(listView);
		waitForRows(listView, 2);
		// rows() indexes the cards themselves, not adapter positions, so index 1 is the second
		// card and newer cards follow older ones.
		assertEquals("6228480000000000022", rows(listView, BankCardEntity.class).get(1).getBank_card_num());

		TextView add = (TextView) list.findViewById(R.id.title_right_btn);
		assertEquals("添加", add.getText().toString());
		add.performClick();
		// The click only records the intent; the editor is built from it by hand, and with no "id"
		// extra it opens in add mode, hence the add title.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(BankCardEditActivity.class.getName(), next.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(BankCardEditActivity.class, next).setup().get();
		assertEquals("添加银行卡", text(editor, R.id.title_text));
		type(editor, R.id.input_card_user, "张三");
		type(editor, R.id.input_card_num, "6217000000000000033");
		type(editor, R.id.input_card_bank, "建设银行杨集支行");
		type(editor, R.id.input_card_tab, "补贴卡");
		// The value returned here is compared with the stored imgId, so the editor must post what
		// the upload returned rather than a local path.
		String photo = pickAndUpload(editor, R.id.input_card_photo);
		editor.findViewById(R.id.title_right_btn).performClick();
		// Saving is asynchronous and the editor finishes after the add succeeds, so waiting on
		// finishing orders the toast and server checks after the save.
		waitFor(finishing(editor));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		List<BackendServer.Card> cards = server.cards(TEL);
		// Two seeded cards plus the new one; index 2 is the new card because the server appends.
		assertEquals(3, cards.size());
		BackendServer.Card added = cards.get(2);
		assertEquals("张三", added.realname);
		assertEquals("6217000000000000033", added.cardNum);
		assertEquals("建设银行杨集支行", added.bankName);
		assertEquals("补贴卡", added.tab);
		assertEquals(photo, added.imgId);
		// The list activity reloads on its own after the add, with no pull-down, and reaches three
		// rows.
		waitForRows(listView, 3);
		assertEquals("建设银行杨集支行", rows(listView, BankCardEntity.class).get(2).getBank_name());
	}

	@Test
	public void cardOpensAndEditedCardReloadsCardAndList() throws Exception {
		BackendServer.Card card = server.addCard(TEL, "李四", "6228480000000000044", "农业银行城关支行", "工资卡");
		Activity list = Robolectric.buildActivity(CardManagementActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.card_management_list);
		waitForRows(listView, 1);
		// Position 1 is the first card for the same leading-row reason; the detail intent must
		// carry the card's server id under "id".
		clickItem(listView, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(BankCardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(card.id, open.getStringExtra("id"));

		final Activity detail = Robolectric.buildActivity(BankCardActivity.class, open).setup().get();
		waitForText(detail, R.id.card_user, "李四");
		assertEquals("6228480000000000044", text(detail, R.id.card_num));
		assertEquals("农业银行城关支行", text(detail, R.id.card_bank));
		assertEquals("工资卡", text(detail, R.id.card_tab));

		// The detail's title button passes the same id on, so the editor loads the existing card
		// and shows the edit title instead of the add title.
		detail.findViewById(R.id.title_right_btn).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(BankCardEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(card.id, edit.getStringExtra("id"));
		Activity editor = Robolectric.buildActivity(BankCardEditActivity.class, edit).setup().get();
		assertEquals("编辑银行卡", text(editor, R.id.title_text));
		// The editor fills its fields from a fetch by id; waiting on the name ensures all four are
		// set before reading them.
		waitForText(editor, R.id.input_card_user, "李四");
		assertEquals("6228480000000000044", text(editor, R.id.input_card_num));
		assertEquals("农业银行城关支行", text(editor, R.id.input_card_bank));
		assertEquals("工资卡", text(editor, R.id.input_card_tab));

		type(editor, R.id.input_card_bank, "农业银行河口支行");
		editor.findViewById(R.id.title_right_btn).performClick();
		waitFor(finishing(editor));
		// The edit request must carry the card id, so this card is updated rather than a new one
		// added.
		assertEquals(card.id, server.lastCall("user/mine_card_edit").params.get("id"));
		BackendServer.Card saved = server.cards(TEL).get(0);
		assertEquals("农业银行河口支行", saved.bankName);
		// No new photo was picked, so the saved card keeps its original photo id.
		assertEquals(card.imgId, saved.imgId);
		// Both the detail and the still-open list reload after the edit; the list check polls
		// because its reload can land after the detail's.
		waitForText(detail, R.id.card_bank, "农业银行河口支行");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "农业银行河口支行".equals(rows(listView, BankCardEntity.class).get(0).getBank_name());
			}
		});
	}

	@Test
	public void cardWithoutTabShowsAndSavesNoTab() throws Exception {
		// A null tab on the server must show as empty text in both screens and be saved back as
		// "".
		BackendServer.Card card = server.addCard(TEL, "王五", "6228480000000000055", "农业银行城关支行", null);
		Activity detail = Robolectric.buildActivity(BankCardActivity.class, cardIntent(BankCardActivity.class, card.id)).setup().get();
		waitForText(detail, R.id.card_user, "王五");
		assertEquals("", text(detail, R.id.card_tab));

		Activity editor = Robolectric.buildActivity(BankCardEditActivity.class, cardIntent(BankCardEditActivity.class, card.id)).setup().get();
		waitForText(editor, R.id.input_card_user, "王五");
		assertEquals("", text(editor, R.id.input_card_tab));
		// Saving with nothing changed still succeeds, so an empty tab and the existing photo pass
		// the editor's checks.
		click(editor, R.id.title_right_btn);
		waitFor(finishing(editor));
		assertEquals("", server.cards(TEL).get(0).tab);
	}

	@Test
	public void tapsOnCardThatFailedToLoadDoNothing() throws Exception {
		// No card has id "999", so the load fails with the not-found toast.
		Activity detail = Robolectric.buildActivity(BankCardActivity.class, cardIntent(BankCardActivity.class, "999")).setup().get();
		waitFor(toastIs("银行卡不存在"));
		// After a failed load the title button and the photo tap must start nothing, so no next
		// activity is recorded.
		click(detail, R.id.title_right_btn);
		click(detail, R.id.card_photo);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/**
	 * Builds the intent the list would send: the target screen plus the card id under "id".
	 */
	private static Intent cardIntent(Class<? extends Activity> screen, String id) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id);
	}

	@Test
	public void cardWithoutPhotoIsNotSaved() throws Exception {
		// No extras, so the editor is in add mode; the tab stays blank and no photo is picked.
		Activity editor = Robolectric.buildActivity(BankCardEditActivity.class).setup().get();
		type(editor, R.id.input_card_user, "张三");
		type(editor, R.id.input_card_num, "6217000000000000033");
		type(editor, R.id.input_card_bank, "建设银行杨集支行");
		click(editor, R.id.title_right_btn);

		// The missing photo stops the save locally: no add request reaches the server and the
		// editor stays open.
		assertEquals("请上传银行卡照片", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCall("user/mine_card_add"));
		assertFalse(editor.isFinishing());
	}
}
