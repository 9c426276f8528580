/*
 * Runs the forgot-password screen: the user enters a phone number, asks for an SMS or voice
 * verification code, types the code and a new password, and the new password is posted to the
 * server. Each code request first posts the number to the server, and a failure whose message says
 * the number is already registered triggers the SMSSDK code request. SMSSDK callbacks arrive in
 * the EventHandler built in initSDK. A completed code request starts a 60-second countdown. A
 * completed code submission sends the reset request, and a status of "1" closes the activity.
 * onActivityCreated registers the SMS observers and the SDK handler, and onDestroy undoes them.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class ForgetPSWFragment extends BaseFragment implements Handler.Callback {
	private EditText phone,verification,pass;
	private TextView tocode,clickGet,didnot;
	private Button verificationBtn;
	/**
	 * Set to true on the UI thread when SMSSDK reports that the code was accepted, just before the
	 * reset request is sent.
	 */
	protected boolean isYz = false;
	private EventHandler handler;
	private BroadcastReceiver smsReceiver;
	private WaitDialog dialog;
	/**
	 * "1" for an SMS code, "2" for a voice code; set on click and read later in async callbacks,
	 * so the most recent click decides which request and countdown run.
	 */
	private String type;
	private TimeCount time;
	private VoiceCount voice;
	private CheckBox mimaKanjian;//密码可见按钮
	SmsContent content;
	
	public ForgetPSWFragment() {
		super();
	}
	
	/**
	 * Stores the host activity in the inherited field; later steps use it for dialogs, toasts,
	 * receivers and finish().
	 */
	public ForgetPSWFragment(Activity act) {
		super();
		this.activity = act;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.forget_psw_layout, null);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both timers run 60000 ms with 1000 ms ticks; they are created before the views and
		// listeners exist, and their ticks touch those views.
		time = new TimeCount(60000, 1000);
		voice = new VoiceCount(60000, 1000);
		setTitle("忘记密码");
		setLeftBtnVisible();
		initView();
		setListener();
		// Registration happens here, and onDestroy undoes it, so each fragment instance must pass
		// through both.
		registerSmsContent();
		initSDK();
	}

	private void initView() {
		View view = getView();
		phone = (EditText) view.findViewById(R.id.forget_psw_phone);
		verification = (EditText) view.findViewById(R.id.forget_psw_verification);
		tocode = (TextView) view.findViewById(R.id.forget_psw_tocode);
		verificationBtn = (Button) view.findViewById(R.id.forget_psw_verification_btn);
		clickGet = (TextView) view.findViewById(R.id.click_get_voice_f);
		didnot = (TextView) view.findViewById(R.id.if_didnot_get_f);
		dialog = new WaitDialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		pass = (EditText) view.findViewById(R.id.forget_psw_next_pass);
		mimaKanjian = (CheckBox) view.findViewById(R.id.mima_kanjian);
	}
	
	private void registerSmsContent(){
		// SmsContent is handed the verification field, and the observer watches the SMS content
		// URI including descendants (true).
		content = new SmsContent(activity, new Handler(), verification);
		activity.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);
	}

	private void setListener() {
		tocode.setOnClickListener(this);
		verificationBtn.setOnClickListener(this);
		clickGet.setOnClickListener(this);
		mimaKanjian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.forget_psw_tocode:
			// length() counts untrimmed characters, so a number with surrounding spaces fails here
			// even though trimmed text is sent later.
			if (phone.length()!=11) {
				showToast("请输入正确的手机号", activity);
			}else {
				if (checkPhone(phone.getText().toString().trim())) {
					type = "1";
					mobileTask();
				}
			}
			break;
		case R.id.forget_psw_verification_btn:
			if (verifyData()) {
				showToast("正在验证，成功后自动跳转", activity);
				// "86" is passed as the country code; the result arrives asynchronously in
				// afterEvent, where a completed submit starts the password reset.
				SMSSDK.submitVerificationCode("86", phone.getText().toString().trim(), verification.getText().toString().trim());
			}
			break;
		case R.id.click_get_voice_f:
			// The empty check and the length check together reject anything whose trimmed text is
			// not exactly 11 characters.
			if ("".equals(phone.getText().toString().trim())||phone.getText().toString().trim().length()!=11) {
				showToast("手机号错误", activity);
			} else {
				type = "2";
				mobileTask();
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		int event = msg.arg1;
		int result = msg.arg2;
		Object data = msg.obj;
		// -1 marks a completed SMSSDK event
		if (event == 5) {
			if (result != SMSSDK.RESULT_COMPLETE) {
				((Throwable) data).printStackTrace();
			}
		}else if (event == 7) {
			if (result != SMSSDK.RESULT_COMPLETE) {
				((Throwable) data).printStackTrace();
			}
		}
		// Returning false tells the Handler that the message was not consumed.
		return false;
	}
	
	private boolean checkPhone(String tel) {
		if (StringUtils.isEmpty(phone.getText().toString().trim())) {
			showToast("请输入电话号", activity);
			return false;
		} else {
			if (phone.length()!=11) {
				showToast("请输入11位手机号码", activity);
				return false;
			} else {
				return true;
			}
		}
	}
	
	

	/**
	 * Checks phone, code, password, then password length in that order; the first failing check
	 * shows its toast and returns false. For example, a 5-character password fails, while 6 or
	 * more passes.
	 */
	private boolean verifyData() {
		if (StringUtils.isEmpty(phone.getText().toString().trim())) {
			showToast("请输入手机号", activity);
			return false;
		} else {
			if (StringUtils.isEmpty(verification.getText().toString().trim())) {
				showToast("请输入验证码", activity);
				return false;
			} else {
				if (StringUtils.isEmpty(pass.getText().toString())) {
					showToast("请输入新密码", activity);
					return false;
				} else {
					if (pass.getText().toString().length() < 6) {
						showToast("请输入6~16位的密码", activity);
						return false;
					} else {
						return true;
					}
				}
				
			}
			
		}
	}
	
	private void initSDK() {
		// 创建EventHandler对象
		handler = new EventHandler() {
			@Override
			public void afterEvent(int event, final int result, final Object data) {
				// Only completed results are routed by event type; any other result goes to the
				// error branch, where data is cast to a Throwable.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
						afterSubmit(result,data);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功
						afterGet(result,data);
					} else if (event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE) {// 获取语音验证码成功
						afterGet(result,data);
					}
				} else {
					// 根据服务器返回的网络错误，给toast提示
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dialog.dismiss();
							try {
								// Expects the Throwable message to be JSON with "status" and
								// "detail". A missing key, non-JSON text or a null message throws,
								// and the catch shows the raw message instead.
								JSONObject object = new JSONObject(((Throwable) data).getMessage().toString());
								object.get("status").toString();
								String detail = object.get("detail").toString();
								if (!StringUtils.isEmpty(detail)) {
									showToast(detail, activity);
								}
							} catch (Exception e) {
								Log.i("呵呵---"+e.getMessage());
								showToast(((Throwable) data).getMessage(), activity);
							}
							
						}
					});
				}
			}
		};
		// 注册监听器
		SMSSDK.registerEventHandler(handler);
		// A second path to the code: an incoming SMS broadcast parsed by SMSReceiver writes the
		// code straight into the verification field.
		smsReceiver = new SMSReceiver(new SMSSDK.VerifyCodeReadListener() {
			// 这个回调会在读取到验证码的时候执行
			@Override
			public void onReadVerifyCode(final String verifyCode) {
				verification.setText(verifyCode);
			}
		});
		activity.registerReceiver(smsReceiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));
	}
	
	/**
	 * Chains code verification to the server reset on the UI thread, since forgetPassTask reads
	 * the EditTexts.
	 */
	private void afterSubmit(int result,Object data) {
		Log.d("afterSubmit", "--------------------");
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				isYz = true;
				forgetPassTask();
			}
		});
	}
	
	/**
	 * Dismisses the wait dialog shown in MobileVoiceTask.onFailed and starts the countdown that
	 * matches the current type.
	 */
	private void afterGet(int result,Object data) {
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
		// Cancelling the timers stops ticks from touching views after destroy; each registration
		// from onActivityCreated is then reversed.
		time.cancel();
		voice.cancel();
		SMSSDK.unregisterEventHandler(handler);
		activity.unregisterReceiver(smsReceiver);
		activity.getContentResolver().unregisterContentObserver(content);
	}
	
	/**
	 * Posts the number to the server to check registration; MobileVoiceTask treats a parsed reply
	 * as "not registered" and a specific failure message as "registered".
	 */
	private void mobileTask() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tel", phone.getText().toString().trim());
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/User/tel";
		MobileVoiceTask task = new MobileVoiceTask(activity,getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest(url, params, Method.POST);
	}
	
	private void forgetPassTask() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tel", phone.getText().toString().trim());
		// The password is MD5-hashed untrimmed, matching the untrimmed length check in verifyData.
		params.put("password", StringUtils.md5(pass.getText().toString()));
		String url = "https://api.example/nongfutong/index.php?s=/Jmobile/user/forget";
		ForgetPassTask task = new ForgetPassTask(activity,getResources().getString(R.string.please_wait_a_latter), true, true);
		task.getJsonObjectRequest(url, params, Method.POST);
	}
	
	/**
	 * Handles the reset reply: parJson pulls "status" and records a VolleyError if it is absent.
	 */
	private class ForgetPassTask extends VolleyTask<String> {

		public ForgetPassTask(Activity act, String msg,
				boolean cancelable, boolean showDialog) {
			super(act, msg, cancelable, showDialog);
		}

		@Override
		public String parJson(JSONObject json) {
			try {
				return json.getString("status");
			}  catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
				return null;
			}
		}
		
		@Override
		public void onSuccess(String status) {
			if (volleyError != null) {
				return;
			}
			if (status != null) {
				// Only status "1" closes the activity; any other status leaves the screen open
				// with no message.
				if ("1".equals(status)) {
					activity.finish();
				}
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
		
	}

	/**
	 * Handles the registration-check reply by pulling "info"; a parse failure is recorded in
	 * volleyError, which onSuccess checks before showing anything.
	 */
	private class MobileVoiceTask extends VolleyTask<String> {

		public MobileVoiceTask(Activity act, String msg,
				boolean cancelable, boolean showDialog) {
			super(act, msg, cancelable, showDialog);
		}

		@Override
		public String parJson(JSONObject json) {
			try {
				return json.getString("info");
			}  catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
				return null;
			}
		}
		
		@Override
		public void onSuccess(String info) {
			if (volleyError != null) {
				return;
			}
			if (info != null) {
				showToast("该电话号没有注册", activity);
			}
		}
		
		@Override
		public void onFailed(VolleyError error) {
			// Only an exact match of the already-registered message starts the SMSSDK request for
			// the current type; any other failure message is shown as a toast.
			if ("该电话已经注册".equals(error.getMessage().toString())) {
				Log.i("---type---", type);
				if ("1".equals(type)) {
					dialog.show();
					SMSSDK.getVerificationCode("86", phone.getText().toString().trim());
				} else if ("2".equals(type)) {
					dialog.show();
					SMSSDK.getVoiceVerifyCode("86", phone.getText().toString().trim());
				}
			} else {
				showToast(error.getMessage(), activity);
			}
		}
		
	}
	
	/**
	 * Voice-code countdown: while it runs, both request buttons are unclickable and the voice
	 * label shows the seconds left; onFinish re-enables both and asks the user to request again.
	 */
	class VoiceCount extends CountDownTimer {

		public VoiceCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			didnot.setVisibility(View.GONE);
			clickGet.setClickable(true);
			tocode.setClickable(true);
			clickGet.setText("时间已过，重新获取语音验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			didnot.setText("语音验证倒计时：");
			didnot.setVisibility(View.VISIBLE);
			clickGet.setClickable(false);
			tocode.setClickable(false);
			// Integer division truncates, so 42500 ms left shows "42秒".
			clickGet.setText(millisUntilFinished / 1000 + "秒");
		}
		
	}

	/**
	 * SMS-code countdown: it shows the seconds left on tocode and locks both request buttons until
	 * onFinish re-enables them.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tocode.setClickable(true);
			clickGet.setClickable(true);
			tocode.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			clickGet.setClickable(false);
			tocode.setClickable(false);
			tocode.setText(millisUntilFinished / 1000 + "秒");
		}

	}

}
