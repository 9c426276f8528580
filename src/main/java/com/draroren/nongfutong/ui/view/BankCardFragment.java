/*
 * Shows the user's bank card read-only: the card id from the launching intent is used to fetch the
 * card, whose fields and photo fill the text and image views. The right button opens
 * BankCardEditActivity with the card's id, and tapping the photo opens ImageViewPagerActivity with
 * that one url. The card is fetched again when an "action.UpdateCard" broadcast arrives or a
 * result with request and result code 2017 comes back. The receiver is registered in
 * onActivityCreated and unregistered in onDestroy.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.GlideUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* @Description:我的银行卡
*/
public class BankCardFragment extends BaseFragment {
	
	private TextView cardUser;
	private TextView cardNum;
	private TextView cardBank;
	private TextView cardTab;
	private ImageView cardPhoto;
	
	/**
	 * Card from the last successful fetch; while it is null the edit button and the photo tap do
	 * nothing.
	 */
	private BankCardEntity cardinfo;
	
	/**
	 * Card id from the launching intent, sent as "id" on every fetch and copied onto each fetched
	 * card.
	 */
	private String id;
	
	private List<BankCardEntity> cardinfoList;
	
	public BankCardFragment() {
	}
	
	public BankCardFragment(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.bank_card_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		id = activity.getIntent().getStringExtra("id");
		setTitle("我的银行卡");
		setRightBtnVisible();
		setRightBtnText("编辑");
		setLeftBtnVisible();
		
		// initView must run before setListener and before any fetch result reaches showValue,
		// which writes to the views it looks up.
		initView();
		setListener();
		getCardData();
		initIntentFilter();
		
	}
	
	private void initView() {
		View view = getView();
		cardUser = (TextView) view.findViewById(R.id.card_user);
		cardNum = (TextView) view.findViewById(R.id.card_num);
		cardBank = (TextView) view.findViewById(R.id.card_bank);
		cardPhoto = (ImageView) view.findViewById(R.id.card_photo);
		cardTab = (TextView) view.findViewById(R.id.card_tab);
	}
	
	private void showValue() {
		cardUser.setText(cardinfo.getRealname());
		cardNum.setText(cardinfo.getBank_card_num());
		cardBank.setText(cardinfo.getBank_name());
		cardTab.setText(cardinfo.getTab());
		GlideUtils.loadImage(activity, cardinfo.getUrl(), cardPhoto);
	}
	
	private void setListener() {
		cardPhoto.setOnClickListener(this);
	}
	
	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		if (cardinfo == null) {
			return;
		}
		Intent intent = new Intent(activity, BankCardEditActivity.class);
		// cardinfo's id was copied from this fragment's id in onSuccess, because the parsed reply
		// carries none.
		intent.putExtra("id", cardinfo.getId());
		startActivity(intent);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2017 is the result code both save tasks of the edit screen set; a matching pair triggers
		// a fresh fetch.
		if(requestCode==2017 && resultCode==2017) {
			getCardData();
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every click is ignored until a card has been loaded, so the photo viewer never gets a
		// null card.
		if (cardinfo == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.card_photo :
			Intent intent = new Intent(activity, ImageViewPagerActivity.class);
			ArrayList<String> images = new ArrayList<String>();
			images.add(cardinfo.getUrl());
			intent.putStringArrayListExtra("images", images);
			startActivity(intent);
			break;
		default :
			break;
		}
	}
	
	private void getCardData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		params.put("id", id);
		GetBankCardEditTask task = new GetBankCardEditTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest("https://app-server.example/nongfutong/index.php?s=/Jmobile/User/card_edit_info", params, Method.GET);
	}
	
	private class GetBankCardEditTask extends VolleyTask<BankCardEntity> {
		
		public GetBankCardEditTask(Activity activity, String msg, boolean cancelable, boolean showDialog) {
			super(activity, msg, cancelable, showDialog);		
		}
		
		@Override
		public BankCardEntity parJson(JSONObject jsonObject) {
			try {
				JSONObject data = jsonObject.getJSONObject("data");
				BankCardEntity entity = new BankCardEntity();
				entity.setTab(data.isNull("tab") ? "" : data.getString("tab"));
				entity.setBank_card_num(data.isNull("bank_card_num") ? "" : data.getString("bank_card_num"));
				entity.setBank_name(data.isNull("bank_name") ? "" : data.getString("bank_name"));
				entity.setRealname(data.isNull("realname") ? "" : data.getString("realname"));
				entity.setImg_id(data.isNull("img_id") ? "" : data.getString("img_id"));
				entity.setUrl(data.isNull("url") ? "" : data.getString("url"));
				return entity;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}
		
		@Override
		public void onSuccess(BankCardEntity card) {
			if (volleyError != null) {
				return;
			}
			if (card != null) {
				cardinfo = card;
				// The reply has no id field, so the requested id is copied in for rightBtnOnclick
				// to pass to the edit screen.
				cardinfo.setId(BankCardFragment.this.id);
				showValue();
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			BankCardFragment.this.showToast(error.getMessage(), activity);		
		}
		
	}
	
	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.UpdateCard");
		activity.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Fetches the card again whenever a save on the edit screen broadcasts "action.UpdateCard".
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("action.UpdateCard".equals(intent.getAction())){
				getCardData();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// Unregisters what initIntentFilter registered; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so this relies on onActivityCreated having
		// run.
		activity.unregisterReceiver(mRefreshBroadcastReceiver);
		super.onDestroy();
	}
	
	

}
