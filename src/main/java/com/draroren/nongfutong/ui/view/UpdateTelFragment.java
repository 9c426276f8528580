/*
 * Runs the change-phone-number screen: it validates the new number, asks the server about it, has
 * the SMS SDK send a code, then submits that code and updates the number on the server. Control
 * goes onClick → mobileTask → MobileVoiceTask.onSuccess → SMSSDK, whose EventHandler calls
 * afterGet to start a countdown or afterSubmit to run updateTelTask. The code field is filled
 * automatically by both an SMS content observer and an SMSReceiver. The field type is shared state
 * that chooses the SDK request and the timer. Everything registered in onActivityCreated is
 * released in onDestroy.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.SMSReceiver;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.SmsContent;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback is implemented through handleMessage, which only logs failures.
 */
public class UpdateTelFragment extends BaseFragment implements Handler.Callback {
	/**处理验证码*/
	private EventHandler handler;
	/**
	 * Fills the code field from incoming SMS broadcasts; it is created in initSDK and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver smsReceiver;

	/**
	 * Set to true only in afterSubmit, once the SDK has accepted the submitted code.
	 */
	protected boolean isYz= false;
	private TimeCount time;// 计时器
	private VoiceCount voice;// 计时器(语音验证码)
	private TextView didnot,clickGet;//语音验证码
	private WaitDialog dialog;

	/**
	 *用户新电话
	 */
	private EditText updateTel;
	/**
	 *获取验证码
	 */
	private TextView updateTelGetCode;
	/**
	 *验证码
	 */
	private EditText updateTelCode;
	/**
	 *下一步
	 */
	private TextView updateTelBtn;
	
	/**
	 * 自动获取短信验证
	 */
	SmsContent content ;
	
	/**
	 * "1" makes MobileVoiceTask request an SMS code and afterGet start TimeCount; "2" does the
	 * same for the voice code and VoiceCount.
	 */
	private String type;
	private String token;
	
	public UpdateTelFragment() {}
	
	/**
	 * Stores the host activity in the inherited field, which is used for toasts, the dialog and
	 * every registration and unregistration.
	 */
	public UpdateTelFragment(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.update_tel_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The timers are built first because afterGet and onDestroy call them; each runs 60000 ms
		// and ticks every 1000 ms.
		time = new TimeCount(60000, 1000);
		voice = new VoiceCount(60000, 1000);
		setTitle("更换手机号");
		setLeftBtnVisible();
		// initView must run before setListener and registerSmsContent, since both use the views it
		// finds.
		initView();
		setListener();
		registerSmsContent();
		initSDK();
	}
	
	private void initView() {
		View view = getView();
		
		updateTel = (EditText)view.findViewById(R.id.update_tel_layout_tel);
		
		updateTelGetCode = (TextView)view.findViewById(R.id.update_tel_layout_get_verify_code);
		
		updateTelCode = (EditText)view.findViewById(R.id.update_tel_layout_verify_code);
		
		updateTelBtn = (TextView)view.findViewById(R.id.update_tel_layout_btn);

		clickGet = (TextView)view.findViewById(R.id.click_get_voice_f);
		didnot = (TextView)view.findViewById(R.id.if_didnot_get_f);
		
		// Shown in MobileVoiceTask.onSuccess and dismissed by afterGet or by the SDK failure
		// branch.
		dialog = new WaitDialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		
	}
	
	private void registerSmsContent() {
		content = new SmsContent(activity , new Handler() , updateTelCode);
		activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), 
				true, content);
	}
	
	private void setListener() {
		updateTelGetCode.setOnClickListener(this);
		updateTelBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.update_tel_layout_get_verify_code:		//获取验证码
				// The check uses the raw text length, so surrounding spaces count toward the 11
				// characters.
				if(updateTel.length()!=11){
					showToast("请输入正确的手机号", activity);
					return;
				}
				if(this.checkPhone(updateTel.getText().toString().trim())){
					// type is set before the request, so the later SDK callback starts the SMS
					// countdown.
					type="1";
					mobileTask();
				}
				break;
			case R.id.update_tel_layout_btn:					//下一步
				if(verifyData()){
					showToast("正在验证，成功后自动跳转", activity);
					// This only submits the code with country code "86"; the result comes back
					// through the EventHandler, which leads to afterSubmit and the server update.
					SMSSDK.submitVerificationCode("86", updateTel.getText().toString().trim(), updateTelCode.getText().toString().trim());
				}
				break;
			default:
				break;
		}
	}
	/**
	 *检查手机号 
	 */
	private boolean checkPhone(String telnum){
		if(StringUtils.isEmpty(updateTel.getText().toString().trim())){
			showToast("请输入电话号", activity);
			return false;
		}
		if(updateTel.length()!=11){
			showToast("请输入11位手机号码", activity);
			return false;
		}
		return true;
	}
	
	/**
	 *验证数据
	 */
	private boolean verifyData() {
		if (StringUtils.isEmpty(updateTel.getText().toString().trim())) {
			showToast("请输入手机号", activity);
			return false;
		}
		if (StringUtils.isEmpty(updateTelCode.getText().toString().trim())) {
			showToast("请输入验证码", activity);
			return false;
		}
		return true;
	}
	
	private void initSDK() {
		/**
		 * 注册短信回调
		 */
		handler = new EventHandler() {
			@Override
			public void afterEvent(final int event, final int result, final Object data) {
				// Each branch switches to the UI thread through runOnUiThread before it touches
				// views or the dialog.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
						afterSubmit(result,data);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功
						/*验证码发出时间倒计时*/
						afterGet(result,data);
					}else if(event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES){

					}else if(event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE){
						/*语音验证码发出时间的倒计时*/
						afterGet(result, data);
					}
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							try {
								// data is cast to a Throwable and its message is parsed as JSON;
								// the "detail" value is shown. If that parsing fails, the raw
								// message is shown instead.
								Throwable throwable = (Throwable) data;
								JSONObject obj = new JSONObject(
										throwable.getMessage().toString());

								String des = obj.get("status").toString();
								des= obj.get("detail").toString();

								if (!StringUtils.isEmpty(des)) {
									showToast(des, activity);
								}
							}catch(Exception e){
								Log.i("呵呵---" + e.getMessage());
								showToast(((Throwable) data).getMessage(), activity);
							}
						}
					});
				}
			}
		};
		// Paired with unregisterEventHandler in onDestroy.
		SMSSDK.registerEventHandler(handler);


		smsReceiver = new SMSReceiver(new SMSSDK.VerifyCodeReadListener() {
			@Override
			public void onReadVerifyCode(final String verifyCode) {
				//这里进行验证码的获取
				updateTelCode.setText(verifyCode);
			}
		});

		// Listens for the SMS_RECEIVED broadcast action.
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		activity.registerReceiver(smsReceiver, filter);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		
		// event, result and payload are read from arg1, arg2 and obj; a stack trace is printed
		// only for incomplete results. Returning false leaves the message unconsumed.
		int event = msg.arg1;
		int result = msg.arg2;
		Object data = msg.obj;
		if (event == 5) {
			if (result != SMSSDK.RESULT_COMPLETE) {
				((Throwable) data).printStackTrace();
			}
		} else if (event == 7 && result != SMSSDK.RESULT_COMPLETE) {
			((Throwable) data).printStackTrace();
		}
		return false;
	}
	//提交验证码成功后更改手机号
	private void afterSubmit(int result,Object data){
		Log.d("afterSubmit","--------------------");
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The flag is set before the server update is sent.
				isYz = true;// 标记已验证
				updateTelTask();
			}
		});
	}
	/**获取验证码成功后开始倒计时*/
	private void afterGet(int result,Object data){
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				if ("1".equals(type)) {
					time.start();
				} else if ("2".equals(type)) {
					voice.start();
				}
			}
		});
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// These calls assume onActivityCreated has run, because the timers, handler, receiver and
		// observer are all created there.
		time.cancel();
		voice.cancel();
		SMSSDK.unregisterEventHandler(handler);
		activity.unregisterReceiver(smsReceiver);
		activity.getContentResolver().unregisterContentObserver(content);
	}
	
	/**
	 *获取验证码（手机短信）
	 **/
	private void mobileTask() {
		// The number is posted to the server first; the SDK sends a code only if the reply has a
		// non-null "info".
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/User/tel";
		Map<String, String> params = new HashMap<String, String>();
		params.put("tel", updateTel.getText().toString().trim());
		new MobileVoiceTask(activity, 
				getResources().getString(R.string.please_wait_a_latter),
				true, true).getJsonObjectRequest(url, params, Method.POST);
	}
	
	/**
	 *更改手机号
	 */
	private void updateTelTask() {
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/User/update_personal_tel";
		Map<String,String> params = new HashMap<String,String>();
		params.put("user_id", this.getUser(activity).getUser_id());
		params.put("user_token", this.getUser(activity).getUser_token());
		params.put("tel", updateTel.getText().toString().trim());
		// Sent as PUT with the stored user id and token; UpdateTelTask reads "status" from the
		// reply.
		new UpdateTelTask(activity, 
				getResources().getString(R.string.please_wait_a_latter),
				true, true).getJsonObjectRequest(url, params, Method.PUT);
	}
	
	
	
	
	private class MobileVoiceTask extends VolleyTask<String>{
		public MobileVoiceTask(Activity context, String loadMsg,boolean cancelable, boolean showDialog) {
			super(context, loadMsg, cancelable, showDialog);
		}

		@Override
		public String parJson(JSONObject jsonObject) {
			String info = null;
			try {
				// A missing "info" key sets volleyError, which makes onSuccess return without
				// requesting a code.
				info = jsonObject.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return info;
		}

		@Override
		public void onSuccess(String response) {
			// Returns early when parJson recorded a parse error.
			if (volleyError != null) {
				return;
			}
			if (response!=null) {
				Log.i("---type---", type);
				//手机短信
				if ("1".equals(type)) {
					dialog.show();
					SMSSDK.getVerificationCode("86",updateTel.getText().toString().trim());
				}else if("2".equals(type)){
					dialog.show();
					SMSSDK.getVoiceVerifyCode("86", updateTel.getText().toString().trim());
				}
			}
		}

		@Override
		public void onFailed(VolleyError volleyError) {
			showToast(volleyError.getMessage(), activity);
		}
	};
	
	private class UpdateTelTask extends VolleyTask<String>{

		public UpdateTelTask(Activity context, String loadMsg,boolean cancelable, boolean showDialog) {
			super(context, loadMsg, cancelable, showDialog);
		}

		@Override
		public String parJson(JSONObject jsonObject) {
			String status = null;
			try {
				// A missing "status" key sets volleyError in the same way, so onSuccess returns
				// early.
				status = jsonObject.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return status;
		}

		@Override
		public void onSuccess(String response) {
			if (volleyError != null) {
				return;
			}
			// Only status "1" counts as success: the number is saved locally, the update broadcast
			// is sent, and the activity closes.
			if (null!=response && "1".equals(response)) {
				showToast("修改成功", activity);
				saveUserTel(updateTel.getText().toString().trim(), activity);
				activity.sendBroadcast(new Intent("action.UpdateUserInfoAfterLogin"));
				activity.finish();
			}
		}

		@Override
		public void onFailed(VolleyError volleyError) {
			showToast(volleyError.getMessage(), activity);
		}
	};
	
	
	/**
	 *短信验证码的倒计时显示
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Both triggers become clickable again when the countdown ends.
			updateTelGetCode.setClickable(true);
			clickGet.setClickable(true);
			updateTelGetCode.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			clickGet.setClickable(false);
			updateTelGetCode.setClickable(false);
			// Shows whole seconds left, e.g. 59999 ms / 1000 → "59秒"; both triggers stay
			// unclickable while it runs.
			updateTelGetCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	

	/**
	 *语音验证的状态显示
	 */
	class VoiceCount extends CountDownTimer {
		public VoiceCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Hides the countdown label and lets the user ask for a voice code again.
			didnot.setVisibility(View.GONE);
			clickGet.setClickable(true);
			updateTelGetCode.setClickable(true);
			clickGet.setText("时间已过，重新获取语音验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			didnot.setText("语音验证倒计时：");
			didnot.setVisibility(View.VISIBLE);
			clickGet.setClickable(false);
			updateTelGetCode.setClickable(false);
			// Same seconds arithmetic as TimeCount, but shown in the voice label.
			clickGet.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
}
