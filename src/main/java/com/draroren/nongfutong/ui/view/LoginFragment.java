/*
 * Runs the login screen with three ways in: account and password, WeChat or QQ through ShareSDK,
 * and a WeChat code passed in by broadcast and swapped for a token and user info. Password login
 * checks the fields and the agreement box, then LoginTask posts the tel and an md5 of the
 * password. On success it saves the user and password and opens MainActivity. Every third-party
 * route ends in a MSG_AUTH_COMPLETE message to the handler, which calls checkThirdTask. A bound
 * account returns a tel and password, which afterCheck feeds back into LoginTask with thirdLogin
 * set. The receiver is registered in onActivityCreated and must be unregistered in onDestroy.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.FromSystemUserEntity;
import com.draroren.nongfutong.core.entity.FromThirdEntity;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.entity.WxGetTokenEntity;
import com.draroren.nongfutong.core.entity.WxGetUserInfoEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.Log;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * Message codes for the handler; its switch acts only on COMPLETE and ERROR, so a CANCEL
     * message is delivered but leads to no action.
     */
    public static final int              MSG_AUTH_COMPLETE = 0;
    public static final int              MSG_AUTH_ERROR    = 1;
    public static final int              MSG_AUTH_CANCEL   = 2;
    private             Button           btn;               // 登录
    private             EditText         loginAccount;     // 登录账号
    private             EditText         loginPass;         // 登录密码
    private             LinearLayout     wechatLogin;       // 微信登录
    private             LinearLayout     qqLogin;           // qq登录
    private             TextView         register;       // 注册
    private             TextView         forgetPass;       // 忘记密码
    private             LinearLayout     yonghuLL;
    private             CheckBox         xieyiBox;
    private             TextView         xieyiTxt;
    @SuppressWarnings("unused")
    private             UserEntity       user;
    /**
     * Set by CheckTask.onSuccess; LoginTask.onSuccess reads its password only when thirdLogin is
     * true, so it must be filled before that login request is sent.
     */
    private             FromSystemUserEntity entity;
    /**
     * Decides which password LoginTask.onSuccess saves: the no-argument loginTask clears it, and
     * afterCheck sets it before the third-party login request.
     */
    private             boolean          thirdLogin;
    /**
     * Filled from prefs and then from the registration result in onActivityResult.
     */
    private             String           username;
    private             String           password;

    /**
     * Stores the host activity in the inherited field used throughout for intents, toasts,
     * preferences and receiver registration.
     */
    public LoginFragment(Activity activity) {
        this.activity = activity;
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent so the view is not attached here; the fragment manager adds it
        // to the container itself.
        return inflater.inflate(R.layout.login_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run before setListener because the listeners attach to the views it
        // assigns, and getView is non-null only after onCreateView has returned.
        initView();
        setListener();
        initIntentFilter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is the register flow's result, started with request code 1. The username
        // extra replaces the value getLoginInfo just read, and only the username is put in the
        // field.
        if (resultCode == 1) {
            getLoginInfo();
            username = data.getStringExtra("username");
            password = data.getStringExtra("password");
            loginAccount.setText(username);
            Log.i(username);
        }
    }

    public void initView() {
        View view = getView();
        wechatLogin = (LinearLayout) view.findViewById(R.id.ll_wechat_login);
        qqLogin = (LinearLayout) view.findViewById(R.id.ll_qq_login);
        register = (TextView) view.findViewById(R.id.login_btn_register);
        btn = (Button) view.findViewById(R.id.login_btn_login);
        loginAccount = (EditText) view.findViewById(R.id.login_ed_account);
        loginPass = (EditText) view.findViewById(R.id.login_ed_pswd);
        forgetPass = (TextView) view.findViewById(R.id.login_tv_forget_pass);
        yonghuLL = (LinearLayout) view
                           .findViewById(R.id.register_tv_yonghu_ll);
        xieyiTxt = (TextView) view.findViewById(R.id.register_xieyi);
        xieyiBox = (CheckBox) view.findViewById(R.id.register_box_xieyi);
        // Only changes the login button's background; the button stays clickable and the agreement
        // is enforced in verifyData.
        xieyiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (button.getId() == R.id.register_box_xieyi) {
                    if (isChecked) {
                        btn.setBackgroundResource(R.drawable.green_btn_selector);
                    } else {
                        btn.setBackgroundResource(R.mipmap.green_btn_disabled);
                    }
                }
            }
        });
        // Prefills the account field from the host activity's "tel" extra, so a caller can pass a
        // phone number in.
        Intent intent = activity.getIntent();
        String tel = intent.getStringExtra("tel");
        loginAccount.setText(tel);
    }

    public void setListener() {
        qqLogin.setOnClickListener(this);
        wechatLogin.setOnClickListener(this);
        register.setOnClickListener(this);
        btn.setOnClickListener(this);
        forgetPass.setOnClickListener(this);
        yonghuLL.setOnClickListener(this);
        // onClick has no case for the checkbox's own id, so a tap on the box toggles it natively
        // and then reaches only super.onClick.
        xieyiBox.setOnClickListener(this);
        xieyiTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_btn_register: // 注册
                Intent intent = new Intent(activity, RegisterActivity.class);
                // Request code 1; onActivityResult tests only the result code, so a result code of
                // 1 from any child started here is handled the same way.
                startActivityForResult(intent, 1);
                break;
            case R.id.login_btn_login: // 登录
                hideKeyboard(activity);
                login();
                break;
            case R.id.ll_wechat_login: // 微信登录
                // Type "1" picks WeChat and "2" picks QQ. The string travels through
                // FromThirdEntity and ends up as login_sign in checkThirdTask.
                thirdPartyLogin("1");
                break;
            case R.id.ll_qq_login: // qq登录
                thirdPartyLogin("2");
                break;
            case R.id.login_tv_forget_pass:// 忘记密码
                startActivity(new Intent(activity, ForgetPSWActivity.class));
                break;
            case R.id.register_tv_yonghu_ll:// 勾选用户协议
                // Tapping the row flips the checkbox, which also fires its change listener and
                // updates the button background.
                if (xieyiBox.isChecked()) {
                    xieyiBox.setChecked(false);
                } else {
                    xieyiBox.setChecked(true);
                }
                break;
            case R.id.register_xieyi:// 查看用户协议
                Intent agreementIntent = new Intent(activity, WebViewActivity.class);
                agreementIntent.putExtra("url",
                                "https://subsidy.farm-app.example/#/FeedBack/agreement");
                agreementIntent.putExtra("title", "用户协议及隐私政策");
                startActivity(agreementIntent);
                break;
        }
    }

    private void login() {
        // Sends nothing when any check fails; verifyData has already shown the reason.
        if (verifyData()) {
            loginTask();
        }
    }

    /**
     * Checks run in order (account, password, agreement), and the first failure shows its toast
     * and stops. Input is trimmed first, so whitespace-only text counts as empty.
     */
    private boolean verifyData() {
        if (StringUtils.isEmpty(loginAccount.getText().toString().trim())) {
            showToast("请输入账号", activity);
            return false;
        }
        if (StringUtils.isEmpty(loginPass.getText().toString().trim())) {
            showToast("请输入密码", activity);
            return false;
        }
        if (!xieyiBox.isChecked()) {
            showToast("您必须同意用户协议及隐私政策才可以登录软件", activity);
            return false;
        }
        return true;
    }

    /**
     * Overload for the third-party path: tel and password are sent exactly as CheckTask returned
     * them, with no md5 applied here, and thirdLogin is left as afterCheck set it.
     */
    private void loginTask(String tel, String password) {
        hideKeyboard(activity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("tel", tel);
        map.put("password", password);
        LoginTask lTask = new LoginTask(activity, getResources().getString(
                R.string.please_wait_a_latter), true, true);
        lTask.getJsonObjectRequest(
                                          "https://farm-app.example/nongfutong/index.php?s=/Jmobile/index/Login", map,
                                          Method.POST);
    }

    private void loginTask() {
        // Cleared so onSuccess saves the md5 of the typed password rather than the password held
        // in entity.
        thirdLogin = false;
        hideKeyboard(activity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("tel", loginAccount.getText().toString().trim());
        // Sends the md5 of the trimmed input; onSuccess saves the same hash by re-reading the
        // field.
        map.put("password",
                       StringUtils.md5(loginPass.getText().toString().trim()));
        LoginTask lTask = new LoginTask(activity, getResources().getString(
                R.string.please_wait_a_latter), true, true);
        lTask.getJsonObjectRequest(
                                          "https://farm-app.example/nongfutong/index.php?s=/Jmobile/index/Login", map,
                                          Method.POST);
    }

    @SuppressWarnings("unused")
    private class LoginTask extends VolleyTask<UserEntity> {
        public LoginTask(Activity context, String loadinginfo,
                         boolean cancelable, boolean showDialog) {
            super(context, loadinginfo, cancelable, showDialog);
        }

        @Override
        public UserEntity parJson(JSONObject json) {
            try {
                String dataString = json.getString("data");
                return JSON.parseObject(dataString, UserEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(UserEntity r) {
            // A non-null volleyError means parJson failed even though the request itself
            // succeeded.
            if (volleyError != null) {
                showToast(volleyError.getMessage(), activity);
            } else {
                if (r != null) {
                    ((BaseActivity) activity).clearUserInfo();
                    user = r;
                    saveUser(r, activity);

                    // The third-party path saves the password CheckTask returned, and the password
                    // path saves the md5 of the field.
                    if (thirdLogin) {
                        savePass(entity.getPassword(), activity);
                    } else {
                        savePass(StringUtils.md5(loginPass.getText()
                                                         .toString().trim()),
                                activity
                                );
                    }
                    // Sets the alias to the user id, then opens MainActivity and finishes the host
                    // activity so Back does not return to the login screen.
                    setAlias(r.getUser_id());// 设置别名
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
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
     * Reads the stored name under the key as written; onActivityResult overwrites the result
     * straight after calling this.
     */
    protected void getLoginInfo() {
        SharedPreferences sp = activity.getSharedPreferences("login_info",
                                                                    Context.MODE_PRIVATE
        );
        username = sp.getString("usename", null);
    }

    /**
     * Blocks repeated taps while a platform authorization is pending; each listener callback
     * clears it, and so do errors for other actions.
     */
    private boolean isGettingToken = false;

    public void thirdPartyLogin(final String type) {
        if (!isGettingToken) {
            isGettingToken = true;
            Platform plat = null;
            if ("1".equals(type)) {
                plat = ShareSDK.getPlatform(Wechat.NAME);
            } else {
                if ("2".equals(type)) {
                    plat = ShareSDK.getPlatform(QQ.NAME);
                }
            }
            // Drops any cached authorization on the platform so the user info is fetched through a
            // fresh authorization.
            plat.removeAccount(true);
            plat.SSOSetting(false);
            // 设置分享事件回调
            plat.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onError(
                        Platform platform, int action, Throwable t) {
                    // Cleared first so a new attempt is possible whatever the action is.
                    isGettingToken = false;
                    // 操作失败的处理代码
                    if (action == Platform.ACTION_USER_INFOR) {
                        PlatformDb platDB = platform.getDb();
                        platDB.exportData();
                        // 通知操作失败
                        Message msg = new Message();
                        msg.what = MSG_AUTH_ERROR;
                        msg.arg2 = action;
                        msg.obj = t;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onComplete(Platform platform, int action,
                                       HashMap<String, Object> res) {
                    isGettingToken = false;
                    PlatformDb platDB = platform.getDb();// 获取数据库对象
                    platDB.exportData();
                    // Only the user-info action is forwarded. The platform user id is passed on as
                    // the token, together with icon, name and the type chosen by the caller.
                    if (action == Platform.ACTION_USER_INFOR) {
                        PlatformDb db = platform.getDb();
                        String token = db.getUserId();
                        String headimg = db.getUserIcon();
                        String thirdName = db.getUserName();
                        FromThirdEntity third = new FromThirdEntity(token, headimg,
                                                                           thirdName, type
                        );
                        // 通知操作完成
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_AUTH_COMPLETE;
                        msg.arg2 = action;
                        msg.obj = third;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    isGettingToken = false;
                    if (action == Platform.ACTION_USER_INFOR) {
                        // 通知操作取消
                        Message msg = new Message();
                        msg.what = MSG_AUTH_CANCEL;
                        msg.arg2 = action;
                        msg.obj = platform;
                        handler.sendMessage(msg);
                    }
                }
            }
            );

            // Starts authorization and the user-info request; the result comes back to the
            // listener above as ACTION_USER_INFOR.
            plat.showUser(null);
        }
    }

    /**
     * Receives MSG_AUTH_COMPLETE from both the ShareSDK listener and GetWxUserTask, so every
     * third-party route meets here.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTH_COMPLETE:
                    FromThirdEntity third = (FromThirdEntity) msg.obj;
                    String token = third.getUserId();
                    String headImage = third.getHeadImage();
                    String thirdName = third.getUserName();
                    String type = third.getType();
                    checkThirdTask(type, token, headImage, thirdName);
                    break;
                case MSG_AUTH_ERROR:
                    Throwable t = (Throwable) msg.obj;
                    t.printStackTrace();
                    showToast("caught error: " + t.getMessage(), activity);
                    break;
            }
        }
    };


    /**
     * Only login_sign and wc_token go to the server, via PUT. The head image and name are kept in
     * CheckTask so an unbound account can carry them to the binding screen.
     */
    private void checkThirdTask(String type, String token,
                                String headImg, String thirdname) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("login_sign", type);
        map.put("wc_token", token);
        CheckTask checkTask = new CheckTask(activity, getResources().getString(
                R.string.please_wait_a_latter), true, false, headImg, type,
                                               token,
                                               thirdname
        );
        checkTask.getJsonObjectRequest(
                                          "https://farm-app.example/nongfutong/index.php?s=/Jmobile/Index/qq_or_wechat"
                , map, Method.PUT);
    }

    @SuppressWarnings("unused")
    private class CheckTask extends VolleyTask<FromSystemUserEntity> {
        private String headImage;
        private String type;
        private String token;
        private String username;

        public CheckTask(Activity context, String loadinginfo,
                         boolean cancelable, boolean showDialog, String headImg,
                         String type, String token, String thirdname) {
            super(context, loadinginfo, cancelable, showDialog);
            headImage = headImg;
            this.type = type;
            this.token = token;
            username = thirdname;
        }

        @Override
        public FromSystemUserEntity parJson(JSONObject json) {
            try {
                JSONObject dataJOb = json.getJSONObject("data");
                FromSystemUserEntity fromSystem = new FromSystemUserEntity();
                fromSystem.setTel(dataJOb.getString("tel"));
                fromSystem.setPassword(dataJOb.getString("password"));
                return fromSystem;
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(FromSystemUserEntity r) {
            if (volleyError != null) {
                showToast(volleyError.getMessage(), activity);
            } else {
                if (r != null) {
                    // Saved before afterCheck so LoginTask.onSuccess can later store this
                    // password.
                    entity = r;
                    afterCheck(r);
                }
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            // A failure whose message contains the "not bound" text sends the third-party details
            // to ThirdBindTelActivity and closes this one; any other failure only shows a toast.
            if (error.getMessage().contains("未绑定")) {
                Intent intent = new Intent(activity, ThirdBindTelActivity.class);

                intent.putExtra("headImage", headImage);
                intent.putExtra("type", type);
                intent.putExtra("token", token);
                intent.putExtra("third_name", username);
                activity.startActivity(intent);
                activity.finish();
            } else {
                showToast(error.getMessage(), activity);
            }
        }
    }


    private void afterCheck(FromSystemUserEntity r) {
        // The flag must be set before the request so onSuccess picks entity's password.
        thirdLogin = true;
        loginTask(r.getTel(), r.getPassword());
    }

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the WeChat authorization code from the "code" extra and acts only for the
            // "action.getWXCode" action.
            String code = intent.getStringExtra("code");
            if ("action.getWXCode".equals(intent.getAction())) {
                getTokenOrder(code);
            }
        }
    };

    public static final String action = "jason.broadcast.action";

    private void initIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.getWXCode");
        // Registered on the activity rather than the fragment, and onDestroy must unregister it
        // from the same activity.
        activity.registerReceiver(mRefreshBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mRefreshBroadcastReceiver);
    }

    private static final String URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?";
    private static final String URL_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token?";
    private static final String URL_GET_USER = "https://api.weixin.qq.com/sns/userinfo?";

    private void getTokenOrder(String code) {
        // Exchanges the code for a token using grant type authorization_code; the parameters are
        // in the query string, so the map stays empty.
        String urlStr = URL_ACCESS_TOKEN + "appid=YOUR_WX_APP_ID"
                                + "&secret=YOUR_WX_APP_SECRET" + "&code="
                                + code + "&grant_type=authorization_code";
        HashMap<String, String> map = new HashMap<String, String>();
        getTokenTask tokenTask = new getTokenTask(activity, getResources().getString(
                R.string.please_wait_a_latter), true, true);
        tokenTask.getJsonObjectRequestForWx(
                                                   urlStr, map);
    }


    @SuppressWarnings("unused")
    private class getTokenTask extends VolleyTask<WxGetTokenEntity> {

        public getTokenTask(Activity activity, String loadingInfo,
                            boolean cancelable, boolean showDialog) {
            super(activity, loadingInfo, cancelable, showDialog);
        }

        @Override
        public WxGetTokenEntity parJson(JSONObject json) {
            try {
                // 过期或已用过的code返回errcode和errmsg,没有token
                if (!json.has("access_token")) {
                    // errmsg is kept as the error, and onSuccess then stops without showing
                    // anything.
                    volleyError = new VolleyError(json.optString("errmsg"));
                    return null;
                }
                return JSON.parseObject(json.toString(),
                                               WxGetTokenEntity.class
                );
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(WxGetTokenEntity content) {
            if (volleyError != null) {
            } else {
                if (content != null) { // token可以继续获取，微信登录成功,跳转到获取用户数据界面
                    // The token's access_token and openid feed the user-info request.
                    getWxUser(content);
                }
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            error.printStackTrace();
            showToast(error.getMessage(), activity);
        }
    }

    /**
     * 获取微信用户信息
     */
    //https://api.weixin.qq.com/sns/userinfo?access_token=Access_Token&openid=OPENID
    private void getWxUser(WxGetTokenEntity content) {
        // Builds the user-info query from the access token and openid returned by the token step.
        String urlStr = URL_GET_USER + "access_token=" + content.getAccess_token()
                                + "&openid=" + content.getOpenid();
        HashMap<String, String> map = new HashMap<String, String>();
        GetWxUserTask getWxUserTask = new GetWxUserTask(activity, getResources().getString(
                R.string.please_wait_a_latter), true, true);
        getWxUserTask.getJsonObjectRequestForWx(
                                                       urlStr, map);
    }

    @SuppressWarnings("unused")
    private class GetWxUserTask extends VolleyTask<WxGetUserInfoEntity> {

        public GetWxUserTask(Activity activity, String loadingInfo,
                             boolean cancelable, boolean showDialog) {
            super(activity, loadingInfo, cancelable, showDialog);
        }

        @Override
        public WxGetUserInfoEntity parJson(JSONObject json) {
            try {
                return JSON.parseObject(json.toString(),
                                               WxGetUserInfoEntity.class
                );
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
                return null;
            }
        }

        @Override
        public void onSuccess(WxGetUserInfoEntity content) {
            if (volleyError != null) {
            } else {
                if (content != null) {
                    // Uses unionid as the id, the head image URL and type "1" (WeChat), then sends
                    // the same MSG_AUTH_COMPLETE as the ShareSDK path, with arg2 not set.
                    FromThirdEntity third = new FromThirdEntity(
                            content.getUnionid(),
                            content.getHeadimgurl(), "1");
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_AUTH_COMPLETE;
                    msg.obj = third;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            error.printStackTrace();
            showToast(error.getMessage(), activity);
        }
    }
}
