/*
 * Shows the paged contract list with pull-to-refresh and load-more. getData requests the page held
 * in page, and GetListDataTask either replaces or extends entityList before handing it to the
 * adapter. The right button opens ContractAddActivity, and a row tap opens ContractInfoActivity
 * with that contract's id. An action.UpdateContract broadcast resets to page 1 and reloads. Its
 * receiver is paired between onActivityCreated and onDestroy.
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
import android.widget.LinearLayout;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.adapter.ContractManagementAdapter;
import com.draroren.nongfutong.ui.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：合同管理
 */

public class ContractManagementFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private ContractManagementAdapter adapter;
	private XListView xListView;
	private LinearLayout noData;
	/**
	 * Holds all loaded pages in display order; null means nothing is loaded. onItemClick indexes
	 * into it by row id.
	 */
	private List<ContractManagementEntity> entityList;
	/**
	 * One-based page number sent with each request. It is reset to 1 by refresh and by the
	 * broadcast, and advanced by onLoadMore.
	 */
	private int page = 1;

	public ContractManagementFragment() {
	}

	public ContractManagementFragment(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.contract_management_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("合同管理");
		setLeftBtnVisible();
		setRightBtnText("添加");
		setRightBtnVisible();
		initView();
		setListener();
		getData(true, true);
		initIntentFilter();
	}

	private void initView() {
		View view = getView();
		noData = (LinearLayout) view.findViewById(R.id.contract_management_no_data);
		adapter = new ContractManagementAdapter(activity);
		xListView = (XListView) view.findViewById(R.id.contract_management_xlistview);
		xListView.setAdapter(adapter);
		xListView.setPullRefreshEnable(true);
		// Load-more stays off until a response returns a full page.
		xListView.setPullLoadEnable(false);

	}

	private void setListener() {
		xListView.setOnItemClickListener(this);
		xListView.setXListViewListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			default:
		}
	}

	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		startActivity(new Intent(activity, ContractAddActivity.class));
	}

	//条目点击
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, ContractInfoActivity.class);
		// The row id is cast and used as an index into entityList to look up the contract id.
		intent.putExtra("contract_id", entityList.get((int) id).getId());
		startActivity(intent);
	}


	@Override
	public void onRefresh() {
		// Resets to the first page without a loading dialog. onSuccess clears on page 1, so the
		// list is replaced rather than extended.
		page = 1;
		getData(false, true);
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request, so after the first page getData sends page 2.
		page += 1;
		getData(false, false);
	}

	/**
	 * isClear is passed both as the task's clear flag and to the base constructor.
	 */
	private void getData(boolean isClear, boolean cancelable) {
		Map<String, String> map = new HashMap<>();
		map.put("user_id", getUser(activity).getUser_id());
		map.put("user_token", getUser(activity).getUser_token());
		map.put("page", String.valueOf(page));
		GetListDataTask task = new GetListDataTask(activity, getResources().getString(R.string.please_wait_a_latter), cancelable, isClear);
		task.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/Contract/index", map, Method.GET);
	}

	private void completeLoad() {
		xListView.stopLoadMore();
		xListView.stopRefresh();
	}

	private class GetListDataTask extends VolleyTask<List<ContractManagementEntity>> {
		boolean isClear;

		public GetListDataTask(Activity activity, String showText, boolean cancelable, boolean isClear) {
			// isClear fills the base constructor slot that GetInfoDataTask fills with showDialog,
			// so only cleared reloads show a dialog.
			super(activity, showText, cancelable, isClear);
			this.isClear = isClear;
		}

		@Override
		public List<ContractManagementEntity> parJson(JSONObject json) {
			try {
				JSONArray jsonArray = json.getJSONArray("data");
				List<ContractManagementEntity> list = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ContractManagementEntity entity = new ContractManagementEntity();
					entity.setId(jsonObject.getString("id"));
					entity.setSign_address(jsonObject.getString("sign_address"));
					entity.setSign_area(jsonObject.getString("sign_area"));
					entity.setVillage_represent(jsonObject.getString("village_represent"));
					entity.setRepresent_tel(jsonObject.getString("represent_tel"));
					entity.setBegin_time(jsonObject.getString("begin_time"));
					entity.setEnd_time(jsonObject.getString("end_time"));
					entity.setSign_time(jsonObject.getString("sign_time"));
					list.add(entity);
				}
				return list;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}

		@Override
		public void onSuccess(List<ContractManagementEntity> contracts) {
			noData.setVisibility(View.GONE);
			xListView.setVisibility(View.VISIBLE);
			completeLoad();
			// Clearing happens on page 1 even when isClear is false, which covers pull-to-refresh.
			// It also runs before the error check, so a parse failure on page 1 leaves the list
			// empty.
			if (isClear || page == 1) {
				adapter.clear();
				entityList = null;

			}
			if (volleyError != null) {
				return;
			}

			if (contracts != null) {
				xListView.setPullRefreshEnable(true);
				// A short page is treated as the last one: 7 items disable load-more, while 10
				// items enable it.
				if (contracts.size() < 10) {
					xListView.setPullLoadEnable(false);
				} else {
					xListView.setPullLoadEnable(true);
				}

				// The first page adopts the parsed list directly; later pages append to it.
				if (entityList == null) {
					entityList = contracts;
				} else {
					entityList.addAll(contracts);
				}
				displayValues();
			} else {
				xListView.setPullLoadEnable(false);
			}

		}

		@Override
		public void onFailed(VolleyError error) {

			completeLoad();
			xListView.setPullLoadEnable(false);
			// Only a first-page failure shows the no-data view and disables refresh; a failed
			// later page keeps the rows already shown.
			if (page == 1) {
				noData.setVisibility(View.VISIBLE);
				xListView.setVisibility(View.GONE);
				xListView.setPullRefreshEnable(false);
			}
		}
	}

	private void displayValues() {
		adapter.setList(entityList);
	}

	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.UpdateContract");
		activity.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action.UpdateContract".equals(intent.getAction())) {
				// The page is reset so the cleared reload fetches from the start.
				page = 1;
				getData(true, true);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Pairs with the registration in initIntentFilter.
		activity.unregisterReceiver(mRefreshBroadcastReceiver);
		super.onDestroy();
	}
}
