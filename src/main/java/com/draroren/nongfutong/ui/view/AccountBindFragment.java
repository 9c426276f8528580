/*
 * Shows and changes which phone number, WeChat account and QQ account are linked to the signed-in
 * user. Bind state is fetched from the server into entity and drawn by show(); tapping a bound row
 * confirms and unbinds it, and tapping an unbound row starts a sign-in. A ShareSDK sign-in returns
 * through its PlatformActionListener, while a WeChat code arriving by broadcast is first traded
 * for a token and then for user info. Both paths post MSG_AUTH_COMPLETE to handler, which calls
 * registerTask to link the account and then reloads bind state.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.draroren.nongfutong.core.entity.AccountBindEntity;
import com.draroren.nongfutong.core.entity.FromSystemUserEntity;
import com.draroren.nongfutong.core.entity.FromThirdEntity;
import com.draroren.nongfutong.core.entity.WxGetTokenEntity;
import com.draroren.nongfutong.core.entity.WxGetUserInfoEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.CircelImageView;
import com.draroren.nongfutong.utils.GlideUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号绑定
 */
public class AccountBindFragment extends BaseFragment {
    /**
     * The last bind state from the server, null until the first load succeeds. Click handling,
     * show() and registerTask all read it, and UnbundlingTask updates it in place.
     */
    private AccountBindEntity entity;
    private RelativeLayout telLayout, wechatLayout, qqLayout;
    private CircelImageView qqImg, wechatImg;
    private TextView tel, qqStatus, wechatStatus, qqName, wechatName;

    /**
     * Set while a third-party sign-in is open so that repeated taps start only one; each listener
     * callback clears it.
     */
    private boolean isGettingToken = false;

    /**
     * Message codes posted to handler; only MSG_AUTH_COMPLETE leads to a server request.
     */
    public static final int MSG_AUTH_COMPLETE = 0;
    public static final int MSG_AUTH_ERROR = 1;
    public static final int MSG_AUTH_CANCEL = 2;

    /**
     * WeChat OAuth endpoints; each ends in "?" so query parameters are appended directly.
     */
    private static final String URL_GET_USER = "https://api.weixin.qq.com/sns/userinfo?";
    private static final String URL_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token?";
    private static final String URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?";


    public AccountBindFragment() {
    }

    /**
     * Stores the host activity, which the requests, dialogs, toasts and receiver registration
     * below all use.
     */
    public AccountBindFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.account_bind_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must come before setListener, which attaches click handlers to the rows it
        // finds, and before the load, whose show() writes into those views.
        super.onActivityCreated(savedInstanceState);
        setTitle("账号绑定");
        setLeftBtnVisible();
        initView();
        setListener();
        getDataTask();
        initIntentFilter();
    }

    private void initView() {
        View v = getView();
        telLayout = (RelativeLayout) v.findViewById(R.id.account_bind_layout_bind_tel_layout);
        tel = (TextView) v.findViewById(R.id.account_bind_layout_bind_tel);
        qqImg = (CircelImageView) v.findViewById(R.id.account_bind_layout_qq_img);
        qqName = (TextView) v.findViewById(R.id.account_bind_layout_qq_bind_name);
        qqStatus = (TextView) v.findViewById(R.id.account_bind_layout_qq_bind_status);
        wechatImg = (CircelImageView) v.findViewById(R.id.account_bind_layout_wechat_img);
        wechatName = (TextView) v.findViewById(R.id.account_bind_layout_wechat_bind_name);
        wechatStatus = (TextView) v.findViewById(R.id.account_bind_layout_wechat_bind_status);
        wechatLayout = (RelativeLayout) v.findViewById(R.id.account_bind_wechat_layout);
        qqLayout = (RelativeLayout) v.findViewById(R.id.account_bind_qq_layout);
    }

    private void setListener() {
        telLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.account_bind_layout_bind_tel_layout:
                // The phone row does not depend on loaded state and opens the phone-change screen
                // at once.
                startActivity(new Intent(activity,UpdateTelActivity.class));
                break;
            case R.id.account_bind_wechat_layout:
                // Platform codes used throughout: "1" is WeChat and "2" is QQ. A bound account is
                // offered for unbinding; otherwise a sign-in starts to bind it. Both rows wait for
                // the first bind-state load.
                if (entity == null) {
                    break;
                }
                if ("1".equals(entity.getWechat())) {
                    unbundling(entity.getWechat_token(), "1");
                } else {
                    thirdPartyLogin("1");
                }
                break;
            case R.id.account_bind_qq_layout:
                if (entity == null) {
                    break;
                }
                if ("1".equals(entity.getQq())) {
                    unbundling(entity.getQq_token(), "2");
                } else {
                    thirdPartyLogin("2");
                }
                break;
        }
    }

    /**
     * Loads bind state for the stored user id and token behind a cancelable loading dialog; on
     * success the result replaces entity and is drawn. It is called at start, after a successful
     * link and on the UpdateUserInfoAfterLogin broadcast.
     */
    private void getDataTask() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        GetDataTask task = new GetDataTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        task.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/unbind_index", params, Method.PUT);
    }

    private class GetDataTask extends VolleyTask<AccountBindEntity> {

        public GetDataTask(Activity activity, String loading_text, boolean cancelable, boolean showDialog) {
            super(activity, loading_text, cancelable, showDialog);
        }

        @Override
        public AccountBindEntity parJson(JSONObject json) {
            try {
                String data = json.getString("data");
                return JSON.parseObject(data, AccountBindEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(AccountBindEntity accountBindEntity) {
            if (volleyError != null) {
                return;
            }
            if (accountBindEntity != null) {
                entity = accountBindEntity;
                show();
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            showToast(volleyError.getMessage(), activity);
        }
    }

    /**
     * Redraws all three rows from entity, so entity must be non-null. For each platform, "1" means
     * bound and shows the status text, nickname and server avatar. Any other value shows the
     * unbound text and the bundled platform icon, and hides the nickname.
     */
    public void show() {
        tel.setText(entity.getUser_tel());
        if ("1".equals(entity.getQq())) {
            qqStatus.setText("已绑定");
            qqName.setText(entity.getQq_name());
            qqName.setVisibility(View.VISIBLE);
            GlideUtils.loadUserPhoto(activity, entity.getQq_image(), qqImg);
        } else {
            qqStatus.setText("未绑定");
            qqImg.setImageDrawable(getResources().getDrawable(R.mipmap.qq));
            qqName.setVisibility(View.GONE);
        }
        if ("1".equals(entity.getWechat())) {
            wechatStatus.setText("已绑定");
            wechatName.setText(entity.getWechat_name());
            wechatName.setVisibility(View.VISIBLE);
            GlideUtils.loadUserPhoto(activity, entity.getWechat_image(), wechatImg);
        } else {
            wechatStatus.setText("未绑定");
            wechatImg.setImageDrawable(getResources().getDrawable(R.mipmap.wechat));
            wechatName.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before unbinding; only the positive button sends the request, using
     * the token and platform code captured here.
     */
    private void unbundling(final String thirdToken, final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("解除绑定");
        builder.setMessage("您确定要解除绑定吗？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbundlingTask(thirdToken, type);
            }
        });
        builder.create().show();
    }

    /**
     * Sends the user's credentials, the account's stored third-party token and the platform code
     * to the unbind endpoint; the task also keeps the code so it updates the right row.
     */
    private void unbundlingTask(String thirdToken, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        params.put("token", thirdToken);
        params.put("type", type);

        UnbundlingTask task = new UnbundlingTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true, type);
        task.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/unbind_type", params, Method.PUT);
    }

    private class UnbundlingTask extends VolleyTask<String> {
        private String type;

        public UnbundlingTask(Activity activity, String loading_text, boolean cancelable, boolean showDialog, String type) {
            super(activity, loading_text, cancelable, showDialog);
            this.type = type;
        }

        /**
         * Only the presence of "status" is read. Its value is not compared here: VolleyTask hands
         * only status "1" to parJson, and any other status goes to onFailed.
         */
        @Override
        public String parJson(JSONObject json) {
            try {
                return json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(String status) {
            if (volleyError != null) {
                return;
            }
            // On success only the local flag is cleared and the screen redrawn, with no refetch.
            // For example, type "2" sets qq to "0", so show() then renders the QQ row as unbound.
            if (status != null) {
                if ("1".equals(type)) {
                    entity.setWechat("0");
                } else if ("2".equals(type)) {
                    entity.setQq("0");
                }
                show();
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            showToast(volleyError.getMessage(), activity);
        }
    }

    /**
     * Starts a ShareSDK sign-in for the given platform code; only "1" and "2" select a platform.
     * Any stored authorization is removed first so the user signs in afresh, and showUser(null)
     * requests the signed-in user's profile, which arrives at the listener.
     */
    public void thirdPartyLogin(final String type) {
        Platform platform = null;
        // A second tap while a sign-in is pending returns here. The flag is set before any
        // platform work, so it covers the whole flow.
        if (isGettingToken) {
            return;
        }
        isGettingToken = true;
        if ("1".equals(type)) {
            platform = ShareSDK.getPlatform(Wechat.NAME);
        } else if ("2".equals(type)) {
            platform = ShareSDK.getPlatform(QQ.NAME);
        }
        platform.removeAccount(true);
        platform.SSOSetting(false);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable t) {
                isGettingToken = false;
                // Only failures and cancels of the user-info action are forwarded; for any other
                // action the callback just clears the flag.
                if (action == Platform.ACTION_USER_INFOR) {
                    PlatformDb platDB = platform.getDb();
                    platDB.exportData();
                    Message msg = new Message();
                    msg.what = MSG_AUTH_ERROR;
                    msg.arg2 = action;
                    msg.obj = t;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                isGettingToken = false;
                PlatformDb platDB = platform.getDb();
                platDB.exportData();
                platform.getDb();
                // For the user-info action, the platform's stored user id, avatar and nickname are
                // packed with the platform code and posted to handler. That user id is what
                // registerTask sends as wc_token.
                if (action == Platform.ACTION_USER_INFOR) {
                    PlatformDb db = platform.getDb();
                    String token = db.getUserId();
                    String thumbImage = db.getUserIcon();
                    String nickName = db.getUserName();
                    FromThirdEntity third = new FromThirdEntity(token, thumbImage, nickName, type);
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
                    Message msg = new Message();
                    msg.what = MSG_AUTH_CANCEL;
                    msg.arg2 = action;
                    msg.obj = platform;
                    handler.sendMessage(msg);
                }
            }
        }); // 设置事件监听
        platform.showUser(null);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so results from the sign-in
     * listener and from the WeChat requests are all handled on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTH_COMPLETE:
                    FromThirdEntity third = (FromThirdEntity) msg.obj;
                    // A completed sign-in, from either path, is linked to the current user on the
                    // server.
                    registerTask(third.getType(), third.getUserId(), third.getHeadImage(), third.getUserName());
                    break;
                // Errors are only printed and cancels are ignored; the row keeps its unbound
                // state.
                case MSG_AUTH_ERROR:
                    Throwable t = (Throwable) msg.obj;
                    t.printStackTrace();
                    break;
                case MSG_AUTH_CANCEL:
                    break;
            }
        }
    };


    /**
     * Links the third-party account to the user by phone number. login_sign carries the platform
     * code and tel comes from entity, so bind state must already be loaded. A successful reply
     * triggers a fresh getDataTask, so the row shows the new binding.
     */
    private void registerTask(String loginSign, String wcToken, String image, String nickName) {
        Map<String, String> params = new HashMap<>();
        params.put("login_sign", loginSign);
        params.put("wc_token", wcToken);
        params.put("tel", entity.getUser_tel());
        params.put("nickname", nickName);
        params.put("image", image);

        RegisterTask task = new RegisterTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        task.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/Index/relation", params, Method.PUT);
    }

    private class RegisterTask extends VolleyTask<FromSystemUserEntity> {

        public RegisterTask(Activity activity, String loading_text, boolean cancelable, boolean showDialog) {
            super(activity, loading_text, cancelable, showDialog);
        }

        @Override
        public FromSystemUserEntity parJson(JSONObject json) {
            JSONObject jsonObject = null;
            try {
                jsonObject = json.getJSONObject("data");
                FromSystemUserEntity fromSystem = new FromSystemUserEntity();
                fromSystem.setTel(jsonObject.getString("tel"));
                fromSystem.setPassword(jsonObject.getString("password"));
                return fromSystem;
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(FromSystemUserEntity fromSystemUserEntity) {
            // Unlike the other tasks, this one shows a parse error to the user as a toast.
            if (volleyError != null) {
                showToast(volleyError.getMessage(), activity);
                return;
            }
            if (fromSystemUserEntity != null) {
                getDataTask();
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            showToast(volleyError.getMessage(), activity);
        }
    }

    /**
     * 广播注册
     */
    private void initIntentFilter() {
        //注册广播监听，接收微信端返回请求码
        IntentFilter intentFilter = new IntentFilter();
        // action.getWXCode carries a WeChat authorization code in the "code" extra, while
        // action.UpdateUserInfoAfterLogin only asks for a reload. The receiver is registered as
        // not exported, so broadcasts from other apps are not delivered to it.
        intentFilter.addAction("action.getWXCode");
        intentFilter.addAction("action.UpdateUserInfoAfterLogin");
        ContextCompat.registerReceiver(activity, mRefreshBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The code extra is read for every action but used only by the WeChat one.
            final String code = intent.getStringExtra("code");
            String action = intent.getAction();
            if ("action.getWXCode".equals(action)) {
                getTokenOrder(code);
            } else if ("action.UpdateUserInfoAfterLogin".equals(action)) {
                getDataTask();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated and removes the receiver from the same
        // activity it was registered with.
        activity.unregisterReceiver(mRefreshBroadcastReceiver);
    }

    /**
     * 第一步：用微信返回的code获取Token信息，令牌
     */
    private void getTokenOrder(String code) {
        // Exchanges the authorization code for an access token and openid, using the app id, the
        // secret and grant type authorization_code; the empty params map adds nothing.
        String url = URL_ACCESS_TOKEN
                + "appid=" + "YOUR_WX_APP_ID"
                + "&secret=" + "YOUR_WX_APP_SECRET"
                + "&code=" + code
                + "&grant_type=authorization_code";
        HashMap<String, String> params = new HashMap<>();
        getTokenTask task = new getTokenTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        task.getJsonObjectRequestForWx(url, params);
    }

    private class getTokenTask extends VolleyTask<WxGetTokenEntity> {

        public getTokenTask(Activity activity, String loading_text, boolean cancelable, boolean showDialog) {
            super(activity, loading_text, cancelable, showDialog);
        }

        @Override
        public WxGetTokenEntity parJson(JSONObject json) {
            try {
                // WeChat replies are parsed whole, with no "data" wrapper. An error reply, such as
                // for an expired or reused code, carries errcode and errmsg instead of a token.
                if (!json.has("access_token")) {
                    volleyError = new VolleyError(json.optString("errmsg"));
                    return null;
                }
                return JSON.parseObject(json.toString(), WxGetTokenEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(WxGetTokenEntity token) {
            // A WeChat error reply has already set volleyError in parJson, so nothing further
            // happens; a valid token moves on to the user-info request.
            if (volleyError != null) {
                return;
            }
            if (token != null) {
                getWxUser(token);
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            volleyError.printStackTrace();
            showToast(volleyError.getMessage(), activity);
        }
    }

    /**
     * 2.根据提供的用户Token获取用户信息，昵称、图片等
     *
     * @param wxEntity token的正确模型
     */
    private void getWxUser(WxGetTokenEntity wxEntity) {
        // Uses the access token and openid from the first step; the reply supplies the user's
        // unionid and avatar URL.
        String url = URL_GET_USER + "access_token=" + wxEntity.getAccess_token()
                + "&openid=" + wxEntity.getOpenid();
        HashMap<String, String> params = new HashMap<>();
        GetWxUserTask task = new GetWxUserTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        task.getJsonObjectRequestForWx(url, params);
    }

    private class GetWxUserTask extends VolleyTask<WxGetUserInfoEntity> {

        public GetWxUserTask(Activity activity, String loading_text, boolean cancelable, boolean showDialog) {
            super(activity, loading_text, cancelable, showDialog);
        }

        @Override
        public WxGetUserInfoEntity parJson(JSONObject json) {
            try {
                return JSON.parseObject(json.toString(), WxGetUserInfoEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(WxGetUserInfoEntity userInfo) {
            if (volleyError != null) {
                return;
            }
            if (userInfo != null) {
                // The unionid becomes the user id that is sent as wc_token, and the platform code
                // is fixed to "1". The three-argument constructor passes no nickname. Posting to
                // handler sends this down the same linking path as a ShareSDK sign-in.
                FromThirdEntity third = new FromThirdEntity(userInfo.getUnionid(), userInfo.getHeadimgurl(), "1");
                Message msg = handler.obtainMessage();
                msg.what = MSG_AUTH_COMPLETE;
                msg.obj = third;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            volleyError.printStackTrace();
            showToast(volleyError.getMessage(), activity);
        }
    }
}
