/*
 * Runs phone-number sign-up. The number is first posted to the server's tel endpoint, and a
 * non-null info reply leads the SMSSDK to send an SMS or voice code; when that send completes, a
 * 120-second countdown starts. Submitting the typed code goes through SMSSDK, whose completion
 * triggers RegisterTask, then LoginTask, which stores the user and opens MainActivity. The shared
 * fields phoneStr and type carry the chosen number and code kind across these asynchronous
 * callbacks. The SMSSDK event handler, an SMS broadcast receiver and an SMS content observer are
 * registered in onActivityCreated and must all be released in onDestroy.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.SMSReceiver;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.SmsContent;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements Handler.Callback {

	private TextView tocode,clickGet;
	private TextView didnot; // 若获取不到验证码的提示
	private RadioButton man,woman;
	private EditText nickname, pass, phone, verification;
	private Button verificationBtn;
	private CheckBox mimaKanjian;
	/**
	 * Trimmed phone text, overwritten on every button tap and read later by the network tasks and
	 * SMSSDK calls, so a tap while a request is pending changes the number those later steps use.
	 */
	private String phoneStr;
	/**
	 * Countdowns for the SMS code (time) and the voice code (voice), built in onActivityCreated
	 * and cancelled in onDestroy.
	 */
	private TimeCount time;
	private VoiceCount voice;
	private UserEntity user;
	private SmsContent content;
	private WaitDialog dialog;
	private EventHandler handler;
	/**
	 * Set to "1" just before a voice code request and to "2" just before an SMS request; afterGet
	 * reads it to choose which countdown to start.
	 */
	private String type;
	private BroadcastReceiver smsReceiver;



	public RegisterFragment() {
		super();
	}

	/**
	 * Stores the hosting activity in the inherited activity field, which every toast, dialog,
	 * registration and network task here relies on.
	 */
	public RegisterFragment(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.register_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both timers run 120 * 1000 = 120000 ms with one tick per 1000 ms, so the button labels
		// count down in whole seconds for two minutes.
		time = new TimeCount(120 * 1000, 1000);
		voice = new VoiceCount(120 * 1000, 1000);
		this.setTitle(R.string.register);
		this.setLeftBtnVisible();
		// initView must run first: the listeners, the SMS content observer and the SMS receiver
		// all use the views it looks up, especially the code field.
		initView();
		setListener();
		registerSmsContent();
		initSDK();
	}
	private void initView() {
		View view = this.getView();
		man = (RadioButton) view.findViewById(R.id.man);
		woman = (RadioButton) view.findViewById(R.id.woman);
		nickname = (EditText) view.findViewById(R.id.register_layout_nickname);
		pass = (EditText) view.findViewById(R.id.register_next_pass);
		mimaKanjian = (CheckBox) view.findViewById(R.id.mima_kanjian);
		phone = (EditText) view.findViewById(R.id.register_layout_phone);
		verification = (EditText) view.findViewById(R.id.register_layout_verification);
		tocode = (TextView) view.findViewById(R.id.register_layout_tocode);
		verificationBtn = (Button) view.findViewById(R.id.register_layout_verification_btn);
		clickGet = (TextView) view.findViewById(R.id.click_get_voice_r);// 点击获取语音验证码
		didnot = (TextView) view.findViewById(R.id.if_didnot_get_r);// 若获取不到验证码的提示
		dialog = new WaitDialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

	}
	private void registerSmsContent() {
		// The code field is handed to SmsContent, which gets a fresh Handler bound to the current
		// (UI) thread.
		content = new SmsContent(activity, new Handler(), verification);
		activity.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);
	}
	private void setListener() {
		tocode.setOnClickListener(this);
		verificationBtn.setOnClickListener(this);
		clickGet.setOnClickListener(this);
		// Checking the box shows the password as plain text; unchecking masks it again.
		mimaKanjian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(isChecked){
					pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.register_layout_verification_btn://验证
				phoneStr = phone.getText().toString().trim();
				if (verifyData()) {
					showToast("正在验证，请稍候...", activity);
					// The country code is fixed to "86"; the outcome arrives asynchronously in the
					// EventHandler built in initSDK, not here.
					SMSSDK.submitVerificationCode("86", phoneStr, verification.getText().toString().trim());

				}

				break;
			case R.id.register_layout_tocode:
				phoneStr = phone.getText().toString().trim();
				// Only an 11-character number reaches mobileTask, which asks the server first and
				// requests the SMS code only on its reply.
				if (checkPhone(phoneStr)) {
					mobileTask();

				}

				break;
			case R.id.click_get_voice_r://语音验证码
				phoneStr = phone.getText().toString().trim();
				if (checkPhone(phoneStr)) {
					// Same check as the SMS branch, but this path ends in a voice code request.
					mobileVoiceTask();

				}

				break;
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		int event = msg.arg1;
		int result = msg.arg2;
		Object data = msg.obj;
		if (event == 5) {
			if (result != SMSSDK.RESULT_COMPLETE) {
				((Throwable) data).printStackTrace();
			}
		} else if (event == 7) {
			if (result != SMSSDK.RESULT_COMPLETE) {
				((Throwable) data).printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 检查手机号
	 */
	private boolean checkPhone(String phone) {
		// Accepts any non-empty string of exactly 11 characters; e.g. "1381234567" (10 characters)
		// gets the 11-digit toast. The characters are not checked to be digits.
		if (StringUtils.isEmpty(phone)) {
			showToast("请输入手机号", activity);
			return false;
		} if (phone.length() != 11) {
			showToast("请输入11位手机号码", activity);
			return false;
		}
		return true;
	}
	/**
	 * Checks, in order, phone, code, then password, stopping at the first failure with its own
	 * toast. The phone length is not rechecked here.
	 */
	private boolean verifyData() {
		if (StringUtils.isEmpty(phoneStr)) {
			showToast("请输入手机号", activity);
			return false;
		} else if (StringUtils.isEmpty(verification.getText().toString())) {
			showToast("请输入验证码", activity);
			return false;
		} else if (StringUtils.isEmpty(pass.getText().toString())) {
			showToast("请输入密码", activity);
			return false;
		} else if (pass.getText().toString().length() < 6 || pass.getText().toString().length() > 16) {
			showToast("请输入6~16位的密码", activity);
			return false;
		}
		return true;
	}
	private void initSDK() {
		handler = new EventHandler() {
			@Override
			public void afterEvent(final int event, final int result, final Object data) {
				// On success the event type picks the follow-up: a submitted code leads to
				// registration, and either kind of code request (SMS or voice) shares afterGet.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						afterSubmit(result, data);


					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {

						afterGet(result, data);
					} else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {                //获取国家列表

					} else if (event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE) {               //语音验证

						afterGet(result, data);
					}
				} else {
					// On failure, the dialog and toasts are handled through runOnUiThread, since
					// views may only be touched on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();

							try {
								// The error message is expected to be JSON with status and detail;
								// a non-empty detail is shown, an empty one shows nothing.
								JSONObject object = new JSONObject(((Throwable) data).getMessage().toString());
								object.get("status").toString();
								String detail = object.get("detail").toString();
								if (!StringUtils.isEmpty(detail)) {
									showToast(detail, activity);
								}
							} catch (Exception e) {
								Log.i("呵呵---" + e.getMessage());
								// Any parse failure, or a missing key, falls back to showing the
								// raw error message.
								showToast(((Throwable) data).getMessage(), activity);

							}
						}
					});

				}
			}
		};
		// Must be paired with unregisterEventHandler in onDestroy, or the SDK keeps calling into
		// this fragment after it is gone.
		SMSSDK.registerEventHandler(handler);
		//注册广播
		smsReceiver = new SMSReceiver(new SMSSDK.VerifyCodeReadListener() {
			@Override
			public void onReadVerifyCode(final String verifyCode) {
				verification.setText(verifyCode);
			}
		});
		// The SMSReceiver callback writes the code it reads from an incoming SMS into the code
		// field, saving the user from typing it.
		activity.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));//广播的intent-filter
	}
	/**
	 * Posts registerTask to the UI thread, because it reads the radio button and password field
	 * and starts a network task.
	 */
	private void afterSubmit(int result, Object data) {
		Log.d("afterSubmit", "--------------------");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				registerTask();

			}
		});

	}
	/**
	 * Dismisses the wait dialog shown before the code request, then starts the voice countdown
	 * when type is "1" and the SMS countdown otherwise.
	 */
	private void afterGet(int result, Object data) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				if ("1".equals(type)) {
					voice.start();
				} else {
					time.start();
				}
			}
		});

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timers are cancelled so their ticks don't touch views after destruction; each unregister
		// matches a registration from onActivityCreated.
		time.cancel();
		voice.cancel();
		SMSSDK.unregisterEventHandler(handler);
		activity.unregisterReceiver(smsReceiver);//注销广播
		activity.getContentResolver().unregisterContentObserver(content);
	}
	/**
	 * Posts the number to the tel endpoint through mobileyzTask; a successful reply is what
	 * triggers the voice code request.
	 */
	private void mobileVoiceTask() {
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("tel", phoneStr);
		new mobileyzTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/tel", dataMap,
				Method.POST);
	}
	private class mobileyzTask extends VolleyTask<String> {

		public mobileyzTask(Activity activity, String message, boolean cancelable, boolean isShow) {
			super(activity, message, cancelable, isShow);
		}

		/**
		 * Reads "info" from the reply; if it is missing, returns null and sets volleyError so
		 * onSuccess returns early.
		 */
		@Override
		public String parJson(JSONObject json) {
			String info = null;
			try {
				info = json.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return info;
		}

		@Override
		public void onSuccess(String info) {
			if (volleyError != null)
				return;
			if (info != null) {
				// Rechecks the shared phoneStr, since it may have been changed by a later tap
				// while the request ran.
				if (!"".equals(phoneStr) && phoneStr.length() == 11) {
					dialog.show();
					type = "1";//语音
					SMSSDK.getVoiceVerifyCode("86", phoneStr);
				} else {
					showToast("手机号错误", activity);
				}

			}
		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}

	/**
	 * Posts the number through MobileVoiceTask, which, despite its name, requests the SMS text
	 * code on success.
	 */
	private void mobileTask() {
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("tel", phoneStr);
		new MobileVoiceTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/tel", dataMap,
				Method.POST);
	}

	private class MobileVoiceTask extends VolleyTask<String> {

		public MobileVoiceTask(Activity activity, String message, boolean cancelable, boolean isShow) {
			super(activity, message, cancelable, isShow);
		}

		@Override
		public String parJson(JSONObject json) {
			String info = null;
			try {
				info = json.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return info;
		}

		@Override
		public void onSuccess(String info) {
			if (volleyError != null)
				return;
			if (info != null) {
				dialog.show();
				type = "2";//短信
				// type must be set before this call, because afterGet reads it once the SDK
				// reports the send complete.
				SMSSDK.getVerificationCode("86", phoneStr.trim());
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}

	/**
	 * 注册
	 */
	private void registerTask() {
		// Every account gets the same fixed nickname; sex is "1" when man is checked and "2"
		// otherwise, including when neither button is set.
		Map<String, String> data = new HashMap<String, String>();
		data.put("nickname","农服通用户");
		if (man.isChecked()) {
			data.put("sex", "1");
		} else {
			data.put("sex", "2");
		}
		data.put("tel", phoneStr);
		// Only the MD5 of the trimmed password is sent; loginTask hashes it the same way, so both
		// requests carry the same value.
		data.put("password", StringUtils.md5(pass.getText().toString().trim()));
		new RegisterTask(activity, getResources().getString(R.string.please_wait_a_latter), true, false).getJsonObjectRequest(
				"https://api.example/nongfutong/index.php?s=/Jmobile/User/register", data, Method.POST);
	}

	private class RegisterTask extends VolleyTask<String> {

		public RegisterTask(Activity activity, String message, boolean cancelable, boolean isShow) {
			super(activity, message, cancelable, isShow);
		}

		@Override
		public String parJson(JSONObject json) {
			String status = null;
			try {
				status = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return status;
		}

		@Override
		public void onSuccess(String status) {
			if (volleyError != null)
				return;
			if (status != null) {
				// Only a status of "1" continues to login; any other status ends the flow silently
				// here.
				if ("1".equals(status)) {
					loginTask();
				}
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}

	/**
	 * 登录
	 */

	private void loginTask() {
		// Logs in with the just-registered number and password hash to fetch the user record.
		Map<String, String> data = new HashMap<String, String>();
		data.put("tel", phoneStr);
		data.put("password", StringUtils.md5(pass.getText().toString().trim()));
		new LoginTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest(
				"https://api.example/nongfutong/index.php?s=/Jmobile/index/Login", data, Method.POST);
	}

	private class LoginTask extends VolleyTask<UserEntity> {

		public LoginTask(Activity activity, String message, boolean cancelable, boolean isShow) {
			super(activity, message, cancelable, isShow);
		}

		@Override
		public UserEntity parJson(JSONObject json) {
			UserEntity user = null;
			try {
				// The "data" field is mapped onto UserEntity with fastjson; any failure yields
				// null plus volleyError, which onSuccess shows as a toast.
				user = JSON.parseObject(json.getString("data"), UserEntity.class);
			} catch (Exception e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}
			return user;
		}

		@Override
		public void onSuccess(UserEntity user) {
			if (volleyError != null) {
				showToast(volleyError.getMessage(), activity);
				return;
			}
			if (user != null) {
				((BaseActivity) activity).clearUserInfo();
				// Old stored user info is cleared before the new user, password hash and push
				// alias (the user id) are saved.
				RegisterFragment.this.user = user;
				saveUser(user, activity);
				savePass(StringUtils.md5(pass.getText().toString().trim()), activity);
				setAlias(user.getUser_id());
				Intent intent = new Intent(activity, MainActivity.class);
				startActivity(intent);
				// Finishing the hosting activity keeps the back button from returning to the
				// registration screen.
				activity.finish();
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}
	/**
	 * SMS countdown: while it runs, both code links are disabled; at the end both are re-enabled
	 * and the SMS link reads "重新获取".
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			tocode.setClickable(true);
			clickGet.setClickable(true);
			tocode.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			clickGet.setClickable(false);
			tocode.setClickable(false);
			// Integer division drops the remainder, e.g. 119400 ms left shows "119秒".
			tocode.setText(millisUntilFinished / 1000 + "秒");
		}

	}

	/**
	 * Voice countdown: it shows the hint line while running, hides it at the end and re-enables
	 * both links with a retry prompt.
	 */
	class VoiceCount extends CountDownTimer {
		public VoiceCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			didnot.setVisibility(View.GONE);
			clickGet.setClickable(true);
			tocode.setClickable(true);
			clickGet.setText("时间已过，重新获取语音验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			didnot.setText("语音验证倒计时：");
			didnot.setVisibility(View.VISIBLE);
			clickGet.setClickable(false);
			tocode.setClickable(false);
			clickGet.setText(millisUntilFinished / 1000 + "秒");
		}

	}
}
