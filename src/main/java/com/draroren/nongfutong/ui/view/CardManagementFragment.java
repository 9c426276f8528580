/*
 * Shows the stored user's bank cards in a pull-to-refresh list and opens screens to add a card or
 * view one. Once the activity is created, it sets up the title bar, views and listeners, registers
 * a receiver for "action.UpdateCard", and loads the list. Refresh, load more and that broadcast
 * each call getCardManagement again. The Volley task turns the "data" array into BankCardEntity
 * objects, keeps them in cards and hands them to the adapter; a failed request empties the list.
 * Tapping a row opens BankCardActivity for that card, and both the add button and the right title
 * button open BankCardEditActivity.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.adapter.CardManagementAdapter;
import com.draroren.nongfutong.ui.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardManagementFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private TextView addBankCard;
	private XListView cardManagementList;
	private int page = 1;
	private BankCardEntity bankCardEntity;
	/**
	 * The list from the last successful load, shared with the adapter; set to null when a request
	 * fails.
	 */
	private List<BankCardEntity> cards;

	private CardManagementAdapter cardManagementAdapter;
	
	/**
	 * Reloads the list for any "action.UpdateCard" broadcast; it is registered on the host
	 * activity in initIntentFilter and unregistered in onDestroy.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.UpdateCard".equals(action)) {
				getCardManagement();
			}
		}
	};

	public CardManagementFragment() {

	}

	public CardManagementFragment(Activity activity) {
		// Stores the host activity in the inherited field, which is used for intents, the adapter,
		// stored user data and the receiver.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so layout params on the layout's root are not applied.
		return inflater.inflate(R.layout.card_managementlayout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView is available here. initView must come before setListener, which attaches to the
		// views it finds, and the receiver is registered before the first load.
		super.onActivityCreated(savedInstanceState);
		setTitle("银行卡管理");
		setLeftBtnVisible();
		setRightBtnText("添加");
		setRightBtnVisible();
		initView();
		setListener();
		initIntentFilter();
		getCardManagement();

	}

	private void initView() {
		View view  = getView();
		addBankCard = (TextView) view.findViewById(R.id.add_bank_card_btn);
		cardManagementList = (XListView) view.findViewById(R.id.card_management_list);
		cardManagementAdapter = new CardManagementAdapter(activity);
		cardManagementList.setAdapter(cardManagementAdapter);
	}

	private void setListener() {
		cardManagementList.setPullRefreshEnable(true);
		cardManagementList.setPullLoadEnable(false);
		cardManagementList.setOnItemClickListener(this);
		// Clicks on the add button reach this fragment's onClick.
		addBankCard.setOnClickListener(this);
		cardManagementList.setXListViewListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.add_bank_card_btn:
			Intent intent = new Intent(activity, BankCardEditActivity.class);
			startActivity(intent);
			break;

		}

	}

	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		Intent intent = new Intent(activity, BankCardEditActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends the stored user's id and token as a GET request, with a loading dialog.
	 */
	private void getCardManagement() {//银行卡列表
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/User/mine_card";
		Map<String, String> params = new HashMap<String, String>();

		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		
		GetCardManagementTask task = new GetCardManagementTask(activity, getResources().getString(
				R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest(url, params, Method.GET);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, BankCardActivity.class);
		// Uses the row id as an index into cards, which holds the list from the last successful
		// load.
		intent.putExtra("id", cards.get((int) id).getId());
		startActivity(intent);
	}

	/**
	 * parJson copies six string fields from each item of "data". A missing field sets volleyError
	 * and returns null for the whole list.
	 */
	private class GetCardManagementTask extends VolleyTask<List<BankCardEntity>> {

		public GetCardManagementTask(Activity activity, String loadText, boolean cancelable, boolean showDialog) {
			super(activity, loadText, cancelable, showDialog);
		}

		@Override
		public List<BankCardEntity> parJson(JSONObject jsonObject) {
			try {
				List<BankCardEntity> list = new ArrayList<BankCardEntity>();
				JSONArray array = jsonObject.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					BankCardEntity card = new BankCardEntity();
					card.setId(item.getString("id"));
					card.setBank_card_num(item.getString("bank_card_num"));
					card.setBank_name(item.getString("bank_name"));
					card.setRealname(item.getString("realname"));
					card.setTab(item.getString("tab"));
					card.setType(item.getString("type"));
					list.add(card);
				}
				return list;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}

		@Override
		public void onSuccess(List<BankCardEntity> data) {
			// Called first so the refresh indicators stop even when parsing failed.
			completeLoad();
			if (volleyError != null) {
				return;
			}
			// Replaces cards only on a non-null result, so a parse failure keeps the previous list
			// on screen.
			if (data != null) {
				cards = data;
				cardManagementAdapter.setList(cards);
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			completeLoad();
			// Clears the list shown and then toasts the request's error message.
			cards = null;
			cardManagementAdapter.setList(cards);
			CardManagementFragment.this.showToast(error.getMessage(), activity);
		}

	}

	@Override
	public void onRefresh() {//刷新
		page = 1;
		getCardManagement();
	}

	@Override
	public void onLoadMore() {//加载更多
		page++;
		getCardManagement();
	}

	/**
	 * Stops both the load-more and refresh indicators, whichever one started the request.
	 */
	private void completeLoad() {
		cardManagementList.stopLoadMore();
		cardManagementList.stopRefresh();
	}

	private void initIntentFilter(){//动态注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.UpdateCard");
		activity.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	/**
	 * 注销广播监听
	 */
	@Override
	public void onDestroy() {//反注册广播在结束时候
		// Unregisters from the same activity used in initIntentFilter, before the fragment is torn
		// down.
		activity.unregisterReceiver(mRefreshBroadcastReceiver);
		super.onDestroy();
	}

}
