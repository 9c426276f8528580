/*
 * Shows the details of one contract. onActivityCreated reads the contract_id extra from the host
 * activity, builds the views and requests the detail record. showValue writes the parsed entity
 * into the text views and the photo grid. The right button opens ContractUpdateActivity with the
 * same id. An action.UpdateContract broadcast, registered on the activity, re-runs the request so
 * the screen reloads after an edit. The receiver is registered in onActivityCreated and
 * unregistered in onDestroy, so the two must stay paired.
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
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.adapter.ContractInfoPhotoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：合同详细
 */

public class ContractInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private TextView contractNumber;
	private TextView infoSigningUnit;
	private TextView infoSigningArea;
	private TextView infoSigningRepresentative;
	private TextView infoTel;
	private TextView infoLandDate;
	private TextView infoSigningDate;
	private GridView gridView;
	private ContractInfoPhotoAdapter photoAdapter;

	/**
	 * Read once from the activity intent, sent as the request's id parameter and forwarded
	 * unchanged to the edit screen.
	 */
	private String contractId;

	/**
	 * Assigned only by showValue, so it stays null until the first successful response;
	 * onItemClick reads its image list.
	 */
	private ContractManagementEntity entity;



	public ContractInfoFragment() {
	}

	/**
	 * Lets the host activity hand over its activity before attachment, since the methods below use
	 * the activity field rather than getActivity().
	 */
	public ContractInfoFragment(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.contract_info_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("合同详细");
		setRightBtnVisible();
		setRightBtnText("编辑");
		setLeftBtnVisible();
		// getValue must run before getInfoData, which sends contractId, and initView must run
		// before setListener, which uses the gridView that initView assigns.
		getValue();
		initView();
		setListener();
		getInfoData(true, true);
		initIntentFilter();
	}

	private void getValue() {
		contractId = activity.getIntent().getStringExtra("contract_id");
	}

	private void initView() {
		View view = getView();
		gridView = (GridView) view.findViewById(R.id.contract_info_grid);
		photoAdapter = new ContractInfoPhotoAdapter(activity);
		gridView.setAdapter(photoAdapter);

		contractNumber = (TextView) view.findViewById(R.id.contract_info_contract_number);
		infoSigningUnit = (TextView) view.findViewById(R.id.contract_info_signing_unit);
		infoSigningArea = (TextView) view.findViewById(R.id.contract_info_signing_area);
		infoSigningRepresentative = (TextView) view.findViewById(R.id.contract_info_signing_representative);
		infoTel = (TextView) view.findViewById(R.id.contract_info_tel);
		infoLandDate = (TextView) view.findViewById(R.id.contract_info_land_date);
		infoSigningDate = (TextView) view.findViewById(R.id.contract_info_signing_date);
	}

	public void setListener() {
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		Intent intent = new Intent(activity, ContractUpdateActivity.class);
		intent.putExtra("contract_id", contractId);
		startActivity(intent);
	}


	/**
	 * Fills every field from one entity and keeps that entity for photo clicks. Replacing the
	 * adapter list also refreshes the grid after a broadcast-driven reload.
	 */
	private void showValue(ContractManagementEntity entity) {

		this.entity = entity;
		contractNumber.setText(entity.getContract_num());
		infoSigningUnit.setText(entity.getSign_address());
		infoSigningArea.setText(entity.getSign_area());
		// Only an exact empty string gets the 未填写 placeholder; any other value is shown as
		// returned.
		if ("".equals(entity.getVillage_represent())) {
			infoSigningRepresentative.setText("未填写");
		} else {
			infoSigningRepresentative.setText(entity.getVillage_represent());
		}
		if ("".equals(entity.getRepresent_tel())) {
			infoTel.setText("未填写");
		} else {
			infoTel.setText(entity.getRepresent_tel());
		}
		// The land period joins two values with a tilde, so begin_time "x" and end_time "y" show
		// as "x~y".
		infoLandDate.setText(entity.getBegin_time() + "~" + entity.getEnd_time());
		infoSigningDate.setText(entity.getSign_time());
		photoAdapter.setList(entity.getImages());
	}


	/**
	 * Builds the GET parameters id, user_id and user_token. showDialog and cancelable pass
	 * straight through to the task.
	 */
	private void getInfoData(boolean showDialog, boolean cancelable) {
		Map<String, String> map = new HashMap<>();
		map.put("id", contractId);
		map.put("user_id", getUser(activity).getUser_id());
		map.put("user_token", getUser(activity).getUser_token());
		GetInfoDataTask task = new GetInfoDataTask(activity, getResources().getString(R.string.please_wait_a_latter), cancelable, showDialog);
		task.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/Contract/detail", map, Method.GET);
	}

	private class GetInfoDataTask extends VolleyTask<ContractManagementEntity> {

		public GetInfoDataTask(Activity activity, String showText, boolean cancelable, boolean showDialog) {
			super(activity, showText, cancelable, showDialog);
		}

		@Override
		public ContractManagementEntity parJson(JSONObject json) {

			try {
				// fastjson maps the "data" member onto the entity; a missing data key makes
				// getString throw JSONException.
				return JSON.parseObject(json.getString("data"), ContractManagementEntity.class);
			} catch (JSONException e) {
				e.printStackTrace();
				// Recording the error lets onSuccess detect the parse failure, because null is
				// returned either way.
				volleyError = new VolleyError("JSON解析错误");

			}
			return null;

		}

		@Override
		public void onSuccess(ContractManagementEntity contract) {
			// On a parse failure the previously shown values stay on screen untouched.
			if (volleyError != null) {
				return;
			}

			if (contract != null) {
				showValue(contract);
			}

		}

		@Override
		public void onFailed(VolleyError error) {
			error.printStackTrace();
			ContractInfoFragment.this.showToast(error.getMessage(),activity);
		}
	}

	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.UpdateContract");
		activity.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	/**
	 * Any matching broadcast re-fetches with a cancelable loading dialog, so saved edits from the
	 * update screen appear here.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action.UpdateContract".equals(intent.getAction())) {
				getInfoData(true, true);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Must mirror the registration in initIntentFilter; a receiver left registered would keep
		// calling into a destroyed fragment.
		activity.unregisterReceiver(mRefreshBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, ImageViewPagerActivity.class);
		ArrayList<String> images = new ArrayList<>();
		// Collects the URLs of the currently shown entity's images in adapter order, so a tapped
		// position indexes the same list.
		for (ImageEntity image : entity.getImages()) {
			images.add(image.getUrl());
		}
		// The row id is sent as a string, for example id 2 becomes "2".
		intent.putExtra("id", "" + (int) id);
		intent.putStringArrayListExtra("images",images);
		startActivity(intent);
	}
}
