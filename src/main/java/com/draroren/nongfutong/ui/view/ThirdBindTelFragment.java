/*
 * Links a third-party login to a phone number, registering a new account if needed, then logs in
 * with the server-issued credentials. Tapping the code button first posts the number to a
 * phone-check endpoint. Its reply decides whether the password block is shown and required, and
 * then SMSSDK is asked for a text or voice code. SMSSDK events arrive on a non-UI thread and are
 * moved to the UI thread. A verified code starts the chain registerTask → RegisterTask → loginTask
 * → LoginTask, which saves the user, opens MainActivity and finishes the host activity. The fields
 * phoneStr, type, havePassL and entity carry state between these steps.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.SMSReceiver;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.FromSystemUserEntity;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.CircelImageView;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.draroren.nongfutong.utils.GlideUtils;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.SmsContent;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdBindTelFragment extends BaseFragment implements Handler.Callback {
    private TextView thirdType;// 第三方名称
    private CircelImageView thirdHeadImage;// 第三方头像
    /**
     * Read from the intent extra "type" and sent unchanged as login_sign when registering.
     */
    private String typeStr;// 第三方类型
    private String headImage;
    private String thirdName;
    private RadioButton man;// 男
    private RadioButton woman;// 女
    private EditText nickName;// 昵称
    private LinearLayout passL;
    private EditText pass;// 密码
    private CheckBox mimaKanjian;
    private EditText phone;// 手机号
    private EditText verification;// 验证码
    private TextView tocode;// 获取验证码
    private Button verificationBtn;// 下一步
    private TextView clickGet, didnot;
    /**
     * Re-read from the phone field on every click, so the network callbacks use whatever number
     * was last submitted.
     */
    private String phoneStr;

    private BroadcastReceiver smsReceiver;

    private TimeCount time;
    private VoiceCount voice;
    /**
     * "1" after a voice-code request and "2" after a text-code request; afterGet uses it to pick
     * which countdown to start.
     */
    private String type;
    private SmsContent content;

    private UserEntity user;

    private WaitDialog dialog;

    /**
     * Set by the phone-check reply: true shows the password block, requires a 6–16 character
     * password and adds sex, m_nickname and password to the register request.
     */
    private boolean havePassL;

    /**
     * Kept from RegisterTask so LoginTask can save the same password after login succeeds.
     */
    private FromSystemUserEntity entity;
    private String token;


    public ThirdBindTelFragment() {
    }

    /**
     * Stores the host activity in the inherited field; the no-arg constructor leaves it unset, and
     * most methods here dereference it.
     */
    public ThirdBindTelFragment(Activity activity) {
        this.activity = activity;
    }

    private EventHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.third_bind_tel_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both timers run 120000 ms and tick every 1000 ms, so the label counts down from 119 or
        // 120 to 0.
        time = new TimeCount(120000, 1000);// 构造CountDownTimer对象
        voice = new VoiceCount(120000, 1000);// 构造CountDownTimer对象
        setTitle("绑定手机号");
        setLeftBtnVisible();
        // initView must run before registerSmsContent and initSDK, because both hand the
        // verification field to code that fills it in later.
        initView();
        setListener();
        registerSmsContent();
        initSDK();
        initData();
    }


    private void initView() {
        View view = getView();
        man = (RadioButton) view.findViewById(R.id.man);
        woman = (RadioButton) view.findViewById(R.id.woman);
        nickName = (EditText) view.findViewById(R.id.register_layout_nickname);
        passL = (LinearLayout) view.findViewById(R.id.third_bind_tel_layout_pass_layout);
        pass = (EditText) view.findViewById(R.id.register_next_pass);
        mimaKanjian = (CheckBox) view.findViewById(R.id.mima_kanjian);

        phone = (EditText) view.findViewById(R.id.third_bind_tel_layout_phone);
        verification = (EditText) view.findViewById(R.id.third_bind_tel_layout_verification);
        tocode = (TextView) view.findViewById(R.id.third_bind_tel_layout_tocode);
        verificationBtn = (Button) view.findViewById(R.id.third_bind_tel_layout_verification_btn);
        clickGet = (TextView) view.findViewById(R.id.click_get_voice_r);
        didnot = (TextView) view.findViewById(R.id.if_didnot_get_r);
        dialog = new WaitDialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        thirdType = (TextView) view.findViewById(R.id.tv_type);
        thirdHeadImage = (CircelImageView) view.findViewById(R.id.iv_headImge);
    }

    private void initData() {
        // The four extras come from the host activity's launching intent; a missing extra yields
        // null, which then flows into the label text and request parameters.
        typeStr = activity.getIntent().getStringExtra("type");
        headImage = activity.getIntent().getStringExtra("headImage");
        token = activity.getIntent().getStringExtra("token");
        thirdName = activity.getIntent().getStringExtra("third_name");
        thirdType.setText("亲爱的  " + thirdName);
        GlideUtils.loadUserPhoto(activity, headImage,
                thirdHeadImage);
    }

    // 内容观察者,用来监听短信的变化情况
    private void registerSmsContent() {
        // Watches the SMS provider and its descendant URIs; SmsContent receives the verification
        // field, presumably to fill in an arriving code.
        content = new SmsContent(activity, new Handler(), verification);
        activity.getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, content);
    }

    private void setListener() {
        tocode.setOnClickListener(this);
        verificationBtn.setOnClickListener(this);
        clickGet.setOnClickListener(this);
        // The checkbox toggles between plain and masked display of the password without changing
        // its text.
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
        int id = v.getId();
        // Only the code is checked with SMSSDK here; the bind and register request is sent from
        // afterSubmit once SMSSDK reports success.
        if (id == R.id.third_bind_tel_layout_verification_btn) {// 获取下一步，提交到服务器
            phoneStr = phone.getText().toString().trim();
            if (verifyData()) {
                showToast("正在验证，请稍候...", activity);
                SMSSDK.submitVerificationCode("86", phoneStr, verification
                        .getText().toString().trim());
            }
        } else if (id == R.id.third_bind_tel_layout_tocode) {
            phoneStr = phone.getText().toString().trim();
            // Text-code request: the phone check runs first, and its callback then asks SMSSDK for
            // the code.
            if (checkPhone(phoneStr)) {
                mobileTask();
            }
        } else if (id == R.id.click_get_voice_r) {
            phoneStr = phone.getText().toString().trim();
            if (checkPhone(phoneStr)) {
                mobileVoiceTask();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Event, result and payload are packed into arg1, arg2 and obj; for either handled event a
        // non-complete result means obj is a Throwable, and it is only printed.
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
        // Returning false lets the owning Handler's own handleMessage process the message as well.
        return false;
    }

    private boolean checkPhone(String phone) {
        if (StringUtils.isEmpty(phone)) {
            showToast("请输入手机号", activity);
            return false;
        }
        // Only the length is checked, so "1234567890a" passes here.
        if (phone.length() != 11) {
            showToast("请输入11位手机号码", activity);
            return false;
        }
        return true;
    }

    private boolean verifyData() {
        if (StringUtils.isEmpty(phoneStr)) {
            showToast("请输入手机号", activity);
            return false;
        }
        if (StringUtils.isEmpty(verification.getText().toString())) {
            showToast("请输入验证码", activity);
            return false;
        }

        if (havePassL) {
            if (StringUtils.isEmpty(pass.getText().toString())) {
                showToast("请输入密码", activity);
                return false;
            }
            // Bounds are inclusive: 6 and 16 characters pass, 5 or 17 fail.
            if (pass.getText().toString().length() < 6
                    || pass.getText().toString().length() > 16) {
                showToast("请输入6~16位的密码", activity);
                return false;
            }
        }
        return true;
    }

    private void initSDK() {
        // afterEvent is called off the UI thread, so every branch below hands its view work to
        // runOnUiThread.
        handler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Any successful event other than the three listed is ignored.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                        afterSubmit(result, data);
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功
                        afterGet(result, data);
                    } else if (event == SMSSDK.EVENT_GET_VOICE_VERIFICATION_CODE) {
                        afterGet(result, data);
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            try {
                                // The failure Throwable's message is expected to be a JSON text
                                // with "status" and "detail". A non-empty detail is shown. If
                                // parsing fails, or a key is missing, the raw message is shown
                                // instead.
                                JSONObject json = new JSONObject(((Throwable) data).getMessage().toString());
                                String res = json.get("status").toString();
                                String info = json.get("detail").toString();
                                if (!StringUtils.isEmpty(info)) {
                                    showToast(info, activity);
                                }
                            } catch (Exception e) {
                                Log.i("呵呵---" + e.getMessage());
                                showToast(((Throwable) data).getMessage(), activity);
                            }
                        }
                    });
                }
            }
        };

        // Registered here and unregistered in onDestroy; each created fragment adds its own
        // handler.
        SMSSDK.registerEventHandler(handler);
        // 短信监听
        smsReceiver = new SMSReceiver(new SMSSDK.VerifyCodeReadListener() {

            @Override
            public void onReadVerifyCode(final String code) {
                verification.setText(code);
            }
        });
        activity.registerReceiver(smsReceiver, new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED"));
    }

    private void afterSubmit(int result, Object data) {
        Log.d("afterSubmit", "--------------------");
        // registerTask starts a Volley request and reads the views, so it is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                registerTask();
            }
        });
    }

    private void afterGet(int result, Object data) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.dismiss();
                // The voice countdown drives the voice link label, and the text countdown drives
                // the code button label.
                if ("1".equals(type)) {
                    voice.start();
                } else {
                    time.start();
                }
            }
        });
    }

    /**
     * Countdown after a text code: on each tick both request links stay unclickable, and both are
     * re-enabled when it ends.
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

            // Integer division drops the fraction, e.g. 57800 ms shows "57秒".
            tocode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Countdown after a voice code: it shows the hint label while running and hides it again on
     * finish.
     */
    class VoiceCount extends CountDownTimer {
        public VoiceCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Hides the countdown hint that onTick made visible.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from touching views after the fragment is gone; every field used
        // here is assigned in onActivityCreated, which must have run first.
        time.cancel();
        voice.cancel();
        SMSSDK.unregisterEventHandler(handler);
        activity.unregisterReceiver(smsReceiver);
        activity.getContentResolver().unregisterContentObserver(content);
    }

    /**
     * Despite its name, this handles the check for a text-code request (see mobileTask) and then
     * requests an SMS code.
     */
    private class MobileVoiceTask extends VolleyTask<String> {
        public MobileVoiceTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
            super(activity, message, cancelable, showDialog);
        }

        @Override
        public String parJson(JSONObject jsonObject) {
            try {
                return jsonObject.getString("info");
            } catch (JSONException e) {
                e.printStackTrace();
                // Setting volleyError here makes onSuccess return early when the response lacks
                // "info".
                this.volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(String result) {
            if (this.volleyError != null) {
                return;
            }
            // A non-null "info" means the number is free, so the password block is shown and
            // required for registration.
            if (result != null) {
                havePassL = true;
                passL.setVisibility(View.VISIBLE);
                dialog.show();
                type = "2";
                SMSSDK.getVerificationCode("86", phoneStr.trim());
            }
        }

        @Override
        public void onFailed(VolleyError e) {
            // The exact server message "该电话已经注册" is treated as a usable outcome: the password
            // block is hidden and a code is still requested. Any other failure only shows a toast.
            if ("该电话已经注册".equals(e.getMessage())) {
                havePassL = false;
                passL.setVisibility(View.GONE);
                dialog.show();
                type = "2";
                SMSSDK.getVerificationCode("86", phoneStr.trim());
            } else {
                showToast(e.getMessage(), activity);
            }
        }
    }

    /**
     * Check step before requesting a voice code; it mirrors MobileVoiceTask but calls
     * getVoiceVerifyCode and sets type "1".
     */
    private class mobileyzTask extends VolleyTask<String> {

        public mobileyzTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
            super(activity, message, cancelable, showDialog);
        }

        @Override
        public String parJson(JSONObject jsonObject) {
            try {
                return jsonObject.getString("info");
            } catch (JSONException e) {
                e.printStackTrace();
                this.volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(String result) {
            if (this.volleyError != null) {
                return;
            }
            if (result != null) {
                havePassL = true;
                passL.setVisibility(View.VISIBLE);
                // Checks the number again, because it is read from phoneStr at callback time
                // rather than from the value checked on click.
                if ("".equals(phoneStr) || phoneStr.length() != 11) {
                    showToast("手机号错误", activity);
                    return;
                }
                dialog.show();
                type = "1";
                SMSSDK.getVoiceVerifyCode("86", phoneStr);
            }
        }

        @Override
        public void onFailed(VolleyError e) {
            if ("该电话已经注册".equals(e.getMessage())) {
                havePassL = false;
                passL.setVisibility(View.GONE);
                if ("".equals(phoneStr) || phoneStr.length() != 11) {
                    showToast("手机号错误", activity);
                    return;
                }
                dialog.show();
                type = "1";
                SMSSDK.getVoiceVerifyCode("86", phoneStr);
            } else {
                showToast(e.getMessage(), activity);
            }
        }
    }

    /**
     * Both request helpers post to the same phone-check endpoint with only "tel"; they differ only
     * in which task handles the reply.
     */
    private void mobileVoiceTask() {
        Map<String, String> para = new HashMap<>();
        para.put("tel", phoneStr);
        new mobileyzTask(activity, this.getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://app.example/nongfutong/index.php?s=/Jmobile/User/tel", para, Method.POST);
    }

    private void mobileTask() {
        Map<String, String> para = new HashMap<>();
        para.put("tel", phoneStr);
        new MobileVoiceTask(activity, this.getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://app.example/nongfutong/index.php?s=/Jmobile/User/tel", para, Method.POST);
    }

    private void registerTask() {

        Map<String, String> para = new HashMap<>();
        // Third-party nickname and avatar URL from the intent are always sent, whether or not a
        // new account is created.
        para.put("login_sign", typeStr);
        para.put("wc_token", token);
        para.put("tel", phoneStr);
        para.put("nickname", thirdName);
        para.put("image", headImage);
        if (havePassL) {
            if (man.isChecked()) {
                para.put("sex", "1");
            } else {
                para.put("sex", "2");
            }
            para.put("m_nickname", "农服通用户");
            // The password is trimmed and then hashed with StringUtils.md5 before it is sent;
            // verifyData checked the untrimmed length.
            para.put("password", StringUtils.md5(pass.getText().toString().trim()));// MD5加密
        }
        new RegisterTask(activity, this.getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://app.example/nongfutong/index.php?s=/Jmobile/Index/relation", para, Method.PUT);
    }

    /**
     * Reads tel and password from the reply's "data" object; these become the login credentials.
     */
    private class RegisterTask extends VolleyTask<FromSystemUserEntity> {

        public RegisterTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
            super(activity, message, cancelable, showDialog);
        }

        @Override
        public FromSystemUserEntity parJson(JSONObject jsonObject) {

            try {
                JSONObject bodyJson = jsonObject.getJSONObject("data");
                FromSystemUserEntity fromSystem = new FromSystemUserEntity();
                fromSystem.setTel(bodyJson.getString("tel"));
                fromSystem.setPassword(bodyJson.getString("password"));
                return fromSystem;
            } catch (JSONException e) {
                e.printStackTrace();
                this.volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(FromSystemUserEntity result) {
            if (this.volleyError != null) {
                showToast(this.volleyError.getMessage(), activity);
                return;
            }

            // A null result without a parse error does nothing, so the flow stops without a
            // message.
            if (result != null) {
                entity = result;
                loginTask(result);
            }
        }

        @Override
        public void onFailed(VolleyError e) {
            showToast(e.getMessage(), activity);
        }
    }

    /**
     * The parameter shadows the field; both hold the same object at this point, because
     * RegisterTask sets the field first.
     */
    private void loginTask(FromSystemUserEntity entity) {
        Map<String, String> para = new HashMap<>();
        para.put("tel", entity.getTel());
        para.put("password", entity.getPassword());
        new LoginTask(activity, this.getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://app.example/nongfutong/index.php?s=/Jmobile/index/Login", para, Method.POST);

    }

    private class LoginTask extends VolleyTask<UserEntity> {
        public LoginTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
            super(activity, message, cancelable, showDialog);
        }

        @Override
        public UserEntity parJson(JSONObject jsonObject) {
            try {
                // fastjson maps the "data" string onto UserEntity. Any exception, including a
                // missing key, becomes a parse error and is shown as a toast in onSuccess.
                return JSON.parseObject(jsonObject.getString("data"), UserEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
                this.volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(UserEntity result) {
            if (this.volleyError != null) {
                showToast(this.volleyError.getMessage(), activity);
                return;
            }
            if (result != null) {
                ((BaseActivity) activity).clearUserInfo();
                user = result;
                saveUser(result, activity);
                // The saved password comes from the RegisterTask reply, not from the password
                // field.
                savePass(entity.getPassword(), activity);
                setAlias(result.getUser_id());

                Intent intent = new Intent(activity,
                        MainActivity.class);
                startActivity(intent);
                activity.finish();

            }
        }

        @Override
        public void onFailed(VolleyError e) {
            showToast(e.getMessage(), activity);
        }
    }

}
