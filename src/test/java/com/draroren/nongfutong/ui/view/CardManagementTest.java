package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Bank cards of a verified user: list (User/mine_card), card (card_edit_info), add and edit. */
@RunWith(BackendTestRunner.class)
public class CardManagementTest {
	private static final String TEL = "13800000017";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		server.setExamine(TEL, "3");
	}

	@Test
	public void listRefreshesAndAddedCardReloadsIt() throws Exception {
		server.addCard(TEL, "张三", "6228480000000000011", "农业银行城关支行", "工资卡");
		Activity list = Robolectric.buildActivity(CardManagementActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.card_management_list);
		waitForRows(listView, 1);
		View row = listView.getAdapter().getView(1, null, listView);
		assertEquals("农业银行城关支行", text(row, R.id.item_card_management_bank_name));
		assertEquals("张三", text(row, R.id.item_card_management_realname));
		assertEquals("6228480000000000011", text(row, R.id.item_card_management_card_num));
		assertEquals("工资卡", text(row, R.id.item_card_management_tab));

		server.addCard(TEL, "张三", "6228480000000000022", "农业银行河口支行", "");
		pullDown(listView);
		waitForRows(listView, 2);
		assertEquals("6228480000000000022", rows(listView).get(1).getBank_card_num());

		TextView add = (TextView) list.findViewById(R.id.title_right_btn);
		assertEquals("添加", add.getText().toString());
		add.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(BankCardEditActivity.class.getName(), next.getComponent().getClassName());
		final Activity editor = Robolectric.buildActivity(BankCardEditActivity.class, next).setup().get();
		assertEquals("添加银行卡", ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
		fill(editor, R.id.input_card_user, "张三");
		fill(editor, R.id.input_card_num, "6217000000000000033");
		fill(editor, R.id.input_card_bank, "建设银行杨集支行");
		fill(editor, R.id.input_card_tab, "补贴卡");
		String photo = pickAndUpload(editor, R.id.input_card_photo);
		editor.findViewById(R.id.title_right_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		List<BackendServer.Card> cards = server.cards(TEL);
		assertEquals(3, cards.size());
		BackendServer.Card added = cards.get(2);
		assertEquals("张三", added.realname);
		assertEquals("6217000000000000033", added.cardNum);
		assertEquals("建设银行杨集支行", added.bankName);
		assertEquals("补贴卡", added.tab);
		assertEquals(photo, added.imgId);
		waitForRows(listView, 3);
		assertEquals("建设银行杨集支行", rows(listView).get(2).getBank_name());
	}

	@Test
	public void cardOpensAndEditedCardReloadsCardAndList() throws Exception {
		BackendServer.Card card = server.addCard(TEL, "李四", "6228480000000000044", "农业银行城关支行", "工资卡");
		Activity list = Robolectric.buildActivity(CardManagementActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.card_management_list);
		waitForRows(listView, 1);
		listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, listView.getItemIdAtPosition(1));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(BankCardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(card.id, open.getStringExtra("id"));

		final Activity detail = Robolectric.buildActivity(BankCardActivity.class, open).setup().get();
		waitForText(detail, R.id.card_user, "李四");
		assertEquals("6228480000000000044", text(detail, R.id.card_num));
		assertEquals("农业银行城关支行", text(detail, R.id.card_bank));
		assertEquals("工资卡", text(detail, R.id.card_tab));

		detail.findViewById(R.id.title_right_btn).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(BankCardEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(card.id, edit.getStringExtra("id"));
		final Activity editor = Robolectric.buildActivity(BankCardEditActivity.class, edit).setup().get();
		assertEquals("编辑银行卡", ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
		waitForText(editor, R.id.input_card_user, "李四");
		assertEquals("6228480000000000044", text(editor, R.id.input_card_num));
		assertEquals("农业银行城关支行", text(editor, R.id.input_card_bank));
		assertEquals("工资卡", text(editor, R.id.input_card_tab));

		fill(editor, R.id.input_card_bank, "农业银行河口支行");
		editor.findViewById(R.id.title_right_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals(card.id, server.lastCall("user/mine_card_edit").params.get("id"));
		BackendServer.Card saved = server.cards(TEL).get(0);
		assertEquals("农业银行河口支行", saved.bankName);
		assertEquals(card.imgId, saved.imgId);
		waitForText(detail, R.id.card_bank, "农业银行河口支行");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "农业银行河口支行".equals(rows(listView).get(0).getBank_name());
			}
		});
	}

	@Test
	public void cardWithoutPhotoIsNotSaved() throws Exception {
		Activity editor = Robolectric.buildActivity(BankCardEditActivity.class).setup().get();
		fill(editor, R.id.input_card_user, "张三");
		fill(editor, R.id.input_card_num, "6217000000000000033");
		fill(editor, R.id.input_card_bank, "建设银行杨集支行");
		editor.findViewById(R.id.title_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("请上传银行卡照片", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCall("user/mine_card_add"));
		assertFalse(editor.isFinishing());
	}

	/** Taps the photo, answers the picker with a real picture and waits for its upload; returns its img_id. */
	private String pickAndUpload(Activity screen, int photo) throws Exception {
		final int before = count("upload/picture");
		screen.findViewById(photo).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		File file = new File(screen.getCacheDir(), "card.png");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(file.getPath());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", paths));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return count("upload/picture") > before && !(dialog != null && dialog.isShowing());
			}
		});
		String id = null;
		for (int i = 1; i < 50; i++) {
			if (server.image(String.valueOf(i)) != null) {
				id = String.valueOf(i);
			}
		}
		return id;
	}

	private int count(String route) {
		int n = 0;
		for (BackendServer.Call call : server.calls()) {
			if (call.route.equalsIgnoreCase(route)) {
				n++;
			}
		}
		return n;
	}

	private static List<BankCardEntity> rows(ListView list) {
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<BankCardEntity> rows = new ArrayList<BankCardEntity>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((BankCardEntity) adapter.getItem(i));
		}
		return rows;
	}

	private static void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == count;
			}
		});
	}

	private static void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/** A finger drags the list down from its top and lets go. */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 500; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
