/*
 * Adds or edits one bank card: when the launching intent carries an "id" the card is fetched and
 * fills the form, otherwise the form starts empty. Choosing a photo goes through the inherited
 * selectPhoto, compressOk and uploadImageOk hooks, and the uploaded ImageEntity is kept in
 * cardPhotoEntity. The right button validates the form, then sends either a PUT edit or a POST add
 * built from the trimmed fields and the photo's img_id. On success each save task broadcasts
 * "action.UpdateCard", sets result 2017 and finishes the activity, which lets the card screen
 * reload.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.GlideUtils;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* @Description:银行卡编辑
*/
public class BankCardEditFragment extends BaseFragment {

	/**
	 * Form inputs looked up in initView; showValue may make inputTab read-only.
	 */
	private EditText inputUser;
	private EditText inputCardNum;
	private EditText inputBank;
	private EditText inputTab;
	private ImageView inputPhoto;
	
	/**
	 * Card id from the launching intent; non-empty means edit mode, and it is sent as "id" on both
	 * the load and the edit request.
	 */
	private String id;
	
	/**
	 * Card returned by GetBankCardEditTask; null until that request succeeds.
	 */
	private BankCardEntity cardInfo;
	
	/**
	 * Photo whose img_id is submitted; set from the loaded card in showValue or replaced by
	 * uploadImageOk after a new upload.
	 */
	private ImageEntity cardPhotoEntity;
	
	/**
	 * "1" makes rightBtnOnclick call editBankCard (PUT) and "2" makes it call addBankCard (POST);
	 * fixed once in onActivityCreated from whether id is empty.
	 */
	private String type;
	
	public BankCardEditFragment() {
	}
	
	/**
	 * The stored activity supplies the intent, toasts, image loading and the context for every
	 * request.
	 */
	public BankCardEditFragment(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.bank_card_edit_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getValue must run first, because id decides the title, the type and whether the card is
		// fetched.
		getValue();
		if(!StringUtils.isEmpty(id)) {
			type = "1";
			setTitle("编辑银行卡");
		} else {
			type = "2";
			setTitle("添加银行卡");
		}
		setRightBtnVisible();
		setRightBtnText("保存");
		setLeftBtnVisible();
		
		// initView must run before setListener and getBankCardEdit, since both use the views it
		// looks up; the fetch is asynchronous, and showValue fills the form when it returns.
		initView();
		setListener();
		if(!StringUtils.isEmpty(id)) {
			getBankCardEdit();
		}
	}
	
	private void getValue() {
		id = activity.getIntent().getStringExtra("id");
	}
	
	private void initView() {
		View view = getView();
		inputUser = (EditText) view.findViewById(R.id.input_card_user);
		inputCardNum = (EditText) view.findViewById(R.id.input_card_num);
		inputBank = (EditText) view.findViewById(R.id.input_card_bank);
		inputTab = (EditText) view.findViewById(R.id.input_card_tab);
		inputPhoto = (ImageView) view.findViewById(R.id.input_card_photo);
		
		// Fills the form only when cardInfo is already set and has an id; otherwise the fields
		// stay empty until showValue runs.
		if (cardInfo != null && !StringUtils.isEmpty(cardInfo.getId())) {
			inputUser.setText(cardInfo.getRealname());
			inputCardNum.setText(cardInfo.getBank_card_num());
			inputBank.setText(cardInfo.getBank_name());
			// Puts the cursor after the last character of the holder name.
			inputUser.setSelection(cardInfo.getRealname().length());
			GlideUtils.loadImage(activity, cardInfo.getUrl(), inputPhoto);
			cardPhotoEntity = new ImageEntity();
			cardPhotoEntity.setImg_id(cardInfo.getImg_id());
			cardPhotoEntity.setUrl(cardInfo.getUrl());
		}
	}
	
	/**
	 * This rebuilds cardPhotoEntity from the fetched card, so isInputValid's photo check passes without
	 * a new upload and an unchanged img_id is sent on save.
	 */
	private void showValue() {
		cardPhotoEntity = new ImageEntity();
		cardPhotoEntity.setImg_id(cardInfo.getImg_id());
		cardPhotoEntity.setUrl(cardInfo.getUrl());
		inputUser.setText(cardInfo.getRealname());
		inputCardNum.setText(cardInfo.getBank_card_num());
		inputBank.setText(cardInfo.getBank_name());
		inputTab.setText(cardInfo.getTab());
		GlideUtils.loadImage(activity, cardInfo.getUrl(), inputPhoto);
		// A card whose type is "1" keeps its tab read-only; any other type, including the "" the
		// parser stores for a missing type, leaves the tab editable and gives it focus.
		if ("1".equals(cardInfo.getType())) {
			inputTab.setFocusable(false);
			inputTab.setFocusableInTouchMode(false);
		}else {
			inputTab.setFocusableInTouchMode(true);
			inputTab.setFocusable(true);
			inputTab.requestFocus();
		}
	}
	
	private void setListener() {
		inputPhoto.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.input_card_photo :
			selectPhoto();
			break;
		default :
			break;
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_PICK_PHOTO is this screen's picker request code. Only the first path in "picker_result" is
		// used, and an empty or missing list is ignored.
		if(requestCode==REQUEST_PICK_PHOTO && resultCode==Activity.RESULT_OK && data!=null) {
			ArrayList<String> photoList = data.getStringArrayListExtra("picker_result");
			if(photoList!=null && photoList.size()>=1){
				selectPhotoOk(photoList.get(0));
			}
		}
	}
	
	@Override
	public void compressOk(String thumbPath) {
		// The compressed file is uploaded here, and the result comes back through uploadImageOk.
		super.compressOk(thumbPath);
		submitImgTask(thumbPath);
	}
	
	@Override
	public void uploadImageOk(ImageEntity entity) {
		super.uploadImageOk(entity);
		// Replacing cardPhotoEntity makes the next save send the new img_id in place of the loaded
		// one.
		cardPhotoEntity = entity;
		GlideUtils.loadImage(activity, cardPhotoEntity.getUrl(), inputPhoto);
	}
	
	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		// isInputValid returns true only when every required input is present. A save request is sent
		// only in that case.
		if (isInputValid()) {
			if ("1".equals(type)) {
				editBankCard();
			}else {
				addBankCard();
			}
		}
	}
	
	/**
	 * Checks holder, card number, branch and photo in that order and stops at the first one
	 * missing, with a toast for it. The tab is not checked, so it may be sent empty.
	 */
	public boolean isInputValid() {
		if(StringUtils.isEmpty(inputUser.getText().toString().trim())) {
			showToast("请输入持卡人", activity);
			return false;
		}
		if(StringUtils.isEmpty(inputCardNum.getText().toString().trim())) {
			showToast("请输入银行卡号", activity);
			return false;
		}
		if(StringUtils.isEmpty(inputBank.getText().toString().trim())) {
			showToast("请输入办理网点", activity);
			return false;
		}
		if (cardPhotoEntity == null || StringUtils.isEmpty(cardPhotoEntity.getImg_id())) {
			showToast("请上传银行卡照片", activity);
			return false;
		}
		return true;
	}
	
	private void getBankCardEdit() {
		// Sends the user's id and token with the card id; GetBankCardEditTask parses the reply and
		// calls showValue.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		params.put("id", id);
		GetBankCardEditTask task = new GetBankCardEditTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest("https://app-server.example/nongfutong/index.php?s=/Jmobile/User/card_edit_info", params, Method.GET);
	}
	
	private void editBankCard() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		params.put("id", id);
		params.put("bank_card_num", inputCardNum.getText().toString().trim());
		// cardPhotoEntity is non-null here because isInputValid checked it before this runs.
		params.put("img_id", cardPhotoEntity.getImg_id());
		params.put("realname", inputUser.getText().toString().trim());
		params.put("bank_name", inputBank.getText().toString().trim());
		params.put("tab", inputTab.getText().toString().trim());
		EditCardTask task = new EditCardTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest("https://app-server.example/nongfutong/index.php?s=/Jmobile/User/mine_card_edit", params, Method.PUT);
	}
	
	private void addBankCard() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		params.put("bank_card_num", inputCardNum.getText().toString().trim());
		// isInputValid has already confirmed cardPhotoEntity and its img_id. No "id" is sent on
		// add, unlike editBankCard.
		params.put("img_id", cardPhotoEntity.getImg_id());
		params.put("bank_name", inputBank.getText().toString().trim());
		params.put("realname", inputUser.getText().toString().trim());
		params.put("tab", inputTab.getText().toString().trim());
		
		AddBankCardTask task = new AddBankCardTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest("https://app-server.example/nongfutong/index.php?s=/Jmobile/User/mine_card_add", params, Method.POST);
		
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
				entity.setType(data.isNull("type") ? "" : data.getString("type"));
				return entity;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}
		
		@Override
		public void onSuccess(BankCardEntity card) {
			// A parse failure leaves volleyError set, so the form is left as it is.
			if (volleyError != null) {
				return;
			}
			if (card != null) {
				cardInfo = card;
				showValue();
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			BankCardEditFragment.this.showToast(error.getMessage(), activity);		
		}
		
	}
	
	private class EditCardTask extends VolleyTask<String> {
		
		public EditCardTask(Activity activity, String msg, boolean cancelable, boolean showDialog) {
			super(activity, msg, cancelable, showDialog);		
		}
		
		@Override
		public String parJson(JSONObject jsonObject) {
			try {
				return jsonObject.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}
		
		@Override
		public void onSuccess(String info) {
			if (volleyError != null) {
				return;
			}
			if (info != null) {
				// Reloads the current photo, then signals the change both by the
				// "action.UpdateCard" broadcast and by result code 2017 before closing the screen.
				GlideUtils.loadImage(activity, cardPhotoEntity.getUrl(), inputPhoto);
				Intent intent = new Intent("action.UpdateCard");
				activity.setResult(2017, intent);
				activity.sendBroadcast(intent);
				activity.finish();
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			BankCardEditFragment.this.showToast(error.getMessage(), activity);
			// When the error message equals "修改成功" the screen still closes after the toast, but no
			// broadcast or result is sent on this path.
			if ("修改成功".equals(error.getMessage())) {
				activity.finish();
			}
		}
		
	}
	
	private class AddBankCardTask extends VolleyTask<String> {
		
		public AddBankCardTask(Activity activity, String msg, boolean cancelable, boolean showDialog) {
			super(activity, msg, cancelable, showDialog);		
		}
		
		@Override
		public String parJson(JSONObject jsonObject) {
			try {
				return jsonObject.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return null;
		}
		
		@Override
		public void onSuccess(String info) {
			if (volleyError != null) {
				return;
			}
			if (info != null) {
				// Unlike EditCardTask, shows the returned "info" text before closing; it then
				// sends the same broadcast and result 2017.
				BankCardEditFragment.this.showToast(info, activity);
				Intent intent = new Intent("action.UpdateCard");
				activity.sendBroadcast(intent);
				activity.setResult(2017, intent);
				activity.finish();
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			BankCardEditFragment.this.showToast(error.getMessage(), activity);		
		}
		
	}

}
