/*
 * Shows the signed-in user's profile screen. It fetches the user's details from the server, fills
 * in the name, photo, contract count, verification and account-binding labels, and routes taps on
 * each row to other screens. onActivityCreated does its steps in a fixed order: views, listeners,
 * a first fetch, then a broadcast receiver. After that, onResume, onHiddenChanged and three
 * broadcast actions each trigger another fetch. The fetched UserEntity is kept in the entity field
 * and shared by showValue and onClick, so rows that depend on verification state do nothing until
 * a fetch succeeds.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.CircelImageView;
import com.draroren.nongfutong.utils.GlideUtils;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment {

    /**
     * Set to true once the view is built in onActivityCreated; nothing in this class reads it.
     */
    public boolean firstShow = false;
    public MineFragment(){

    }

    /**
     * Stores the host activity, which every fetch, toast, navigation and the receiver registration
     * go through.
     */
    public MineFragment(Activity activity) {
        this.activity = activity;
    }

    private RelativeLayout contactUs;
    private LinearLayout mineTitleLayout;
    private RelativeLayout thirdBindLayout;
    private RelativeLayout contractManagement;
    private RelativeLayout identifyAuthentication;
    private RelativeLayout roleManagementLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout bankCardLayout;

    private CircelImageView head_image;
    private TextView userName;
    private TextView authenticationTV;
    private TextView addTV;
    private TextView thirdBindTypeTV;
    private TextView contractNumTV;

    /**
     * Latest profile returned by the server; it is null until the first successful fetch and is
     * replaced on each later success.
     */
    private UserEntity entity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.mine_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        firstShow = true;
        // The status bar is reset without the theme color here, and again on every resume or
        // visibility change.
        useThemestatusBarColor = false;
        setStatusBar();
        // Views must be looked up before setListener attaches handlers and before any fetch result
        // reaches showValue.
        initView();

        setListener();
        getData();

        initIntentFilter();
    }

    private void initView() {
        // getView() returns the layout inflated in onCreateView, which has already run by this
        // point.
        View view = getView();
        contactUs = view.findViewById(R.id.setting_layout_contact_us);
        thirdBindLayout = view.findViewById(R.id.mine_third_bind_layout);
        contractManagement = view.findViewById(R.id.mine_contract_management_layout);
        identifyAuthentication = view.findViewById(R.id.identify_authentication);
        roleManagementLayout = view.findViewById(R.id.role_management_layout);
        settingLayout = view.findViewById(R.id.mine_setting_layout);
        mineTitleLayout = view.findViewById(R.id.mine_title_layout);
        bankCardLayout = view.findViewById(R.id.mine_bank_card_layout);

        head_image = view.findViewById(R.id.mine_head_image);
        userName = view.findViewById(R.id.mine_name);
        authenticationTV = view.findViewById(R.id.mine_authentication);
        addTV = view.findViewById(R.id.mine_add);
        thirdBindTypeTV = view.findViewById(R.id.mine_thirdBind);
        contractNumTV = view.findViewById(R.id.mine_how_many);
    }

    /**
     * Copies the cached entity into the labels and returns early when no fetch has succeeded yet.
     * The logged-in check uses the stored user's id, not the entity's, so an empty stored id shows
     * the not-logged-in name even when data was fetched.
     */
    public void showValue() {

        if (entity == null) {
            return;
        }

        if (!StringUtils.isEmpty(getUser(activity).getUser_id())) {
            if (!StringUtils.isEmpty(entity.getNickname()))
                userName.setText(entity.getNickname());
            else {
                // Fallback name when the server sends an empty nickname.
                userName.setText("无昵称");
            }
            // The photo URL is saved through the base class before being loaded into the round
            // image view.
            saveUserPhoto(entity.getUrl(), activity);
            GlideUtils.loadUserPhoto(activity, entity.getUrl(), head_image);

            // An empty contract_num shows a count of 0; otherwise a value such as "5" gives the
            // label 共5份.
            if (StringUtils.isEmpty(entity.getContract_num()))
                contractNumTV.setText("共0份");
            else {
                contractNumTV.setText("共" + entity.getContract_num() + "份");
            }
            // Examine codes 1 to 4 map to pending review, not verified, verified and rejected; any
            // other value leaves the previous label in place.
            if ("1".equals(entity.getExamine())) {
                authenticationTV.setText("待审核");
            } else if ("2".equals(entity.getExamine())) {
                authenticationTV.setText("未认证");
            } else if ("3".equals(entity.getExamine())) {
                authenticationTV.setText("已认证");
            } else if ("4".equals(entity.getExamine())) {
                authenticationTV.setText("已驳回");
            }

            // Type 0 means unbound, 1 WeChat, 2 QQ and 3 both; other values leave the label
            // unchanged.
            if ("0".equals(entity.getType())) {
                thirdBindTypeTV.setText("未绑定");
            } else if ("1".equals(entity.getType())) {
                thirdBindTypeTV.setText("微信");
            } else if ("2".equals(entity.getType())) {
                thirdBindTypeTV.setText("QQ");
            } else if ("3".equals(entity.getType())) {
                thirdBindTypeTV.setText("微信、QQ");
            }
        } else {
            userName.setText("未登录");
        }
    }

    /**
     * 初始化监听事件
     */
    private void setListener() {
        // The fragment itself handles every click, and onClick dispatches on the view id.
        contactUs.setOnClickListener(this);
        thirdBindLayout.setOnClickListener(this);
        contractManagement.setOnClickListener(this);
        identifyAuthentication.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        mineTitleLayout.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
        roleManagementLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Ids not listed here get no action beyond what the base class does with the click.
        switch (view.getId()) {
            case R.id.setting_layout_contact_us:
                // Dials the fixed support number through the base-class call helper.
                call("010-55501234", activity);
                break;
            case R.id.mine_title_layout:
                //用户信息详情
                startActivity(new Intent(activity, UserInfoActivity.class));
                break;
            case R.id.mine_third_bind_layout:
                //第三方账号绑定
                startActivity(new Intent(activity, AccountBindActivity.class));
                break;
            case R.id.mine_contract_management_layout:
                //合同管理
                showToast("功能优化中，敬请期待", activity);
                break;
            case R.id.identify_authentication:
                //身份认证
                if (entity == null) {
                    return;
                }
                // Examine code 2 (not verified) opens the verification form. Every other state,
                // including pending and rejected, opens the verification info screen.
                if ("2".equals(entity.getExamine())) {
                    startActivity(new Intent(activity, IdentityAuthenticationActivity.class));
                } else {
                    startActivity(new Intent(activity, IdentityAuthenticationInfoActivity.class));
                }
                break;
            case R.id.role_management_layout:
                //角色信息管理
                startActivity(new Intent(activity, RoleManagementActivity.class));
                break;
            case R.id.mine_setting_layout:
                //设置
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            case R.id.mine_bank_card_layout:
                //银行卡管理
                if (entity == null) {
                    return;
                }
                // Bank cards can be managed only once examine is 3 (verified); the current bind
                // flag is passed along as bank_card_status.
                if ("3".equals(entity.getExamine())) {
                    Intent intent = new Intent(activity, CardManagementActivity.class);
                    intent.putExtra("bank_card_status", entity.getIs_bind_bank_card());
                    startActivity(intent);
                } else {
                    showToast("您尚未通过身份认证，无法添加银行卡", activity);
                }
                break;
        }
    }


    /*****************获取个人信息请求*********************/
    private void getData() {
        // Sends the stored user id and token as GET parameters; the task shows a wait dialog and
        // does not cache.
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        GetDataTask getDataTask = new GetDataTask(activity, getResources().getString(R.string.please_wait_a_latter), true, false);
        getDataTask.getJsonObjectRequest("https://app.example/nongfutong/index.php?s=/Jmobile/User/index", map, Method.GET);
    }

    /**
     * Turns the server's JSON reply into a UserEntity and hands it back to the enclosing fragment.
     */
    private class GetDataTask extends VolleyTask<UserEntity> {

        public GetDataTask(Activity activity, String message, boolean dialog, boolean isCache) {
            super(activity, message, dialog, isCache);
        }

        @Override
        public UserEntity parJson(JSONObject jsonObject) {
            try {
                // Each field is read with getString, so one missing key throws JSONException and
                // the whole parse fails rather than leaving a single field empty.
                JSONObject json = jsonObject.getJSONObject("data");
                UserEntity entity = new UserEntity();

                entity.setUser_id(json.getString("id"));
                entity.setNickname(json.getString("nickname"));
                entity.setExamine(json.getString("examine"));
                entity.setIs_bind_bank_card(json.getString("is_bind_bank_card"));
                entity.setType(json.getString("type"));
                entity.setContract_num(json.getString("contract_num"));
                entity.setUrl(json.getString("url"));
                entity.setValue(json.getString("value"));
                entity.setCard_num(json.getString("card_num"));

                return entity;
            } catch (JSONException e) {
                e.printStackTrace();
                // Records the parse error in the task's volleyError so onSuccess can tell a failed
                // parse from a real result; null is returned in that case.
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(UserEntity entity) {
            // Both checks matter: a parse failure sets volleyError and returns null. Only a clean
            // parse replaces the cached entity and refreshes the labels.
            if (volleyError == null) {
                if (entity != null) {
                    MineFragment.this.entity = entity;
                    MineFragment.this.showValue();
                }
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            // Network or server errors are shown to the user as a toast with the error's message.
            MineFragment.this.showToast(volleyError.getMessage(), activity);

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        useThemestatusBarColor = false;
        setStatusBar();
        // Refetches on every hide or show, so switching back to this tab refreshes the profile.
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        useThemestatusBarColor = false;
        setStatusBar();
        // Each resume also refetches, in addition to the fetch made in onActivityCreated.
        getData();
    }

    /**
     * 刷新Fragment
     */

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions trigger the same refetch; they differ only in which event sent
            // them.
            String action = intent.getAction();
            if ("action.UpdateUserInfoAfterLogin".equals(action)) {
                //更新登录和信息完善的时候，重新再获取一次个人信息
                getData();
            } else if ("action.UpdateCardInfo".equals(action)) {
                getData();
            } else if ("action.UpdateContract".equals(action)) {
                //更新合同信息
                getData();
            }
        }
    };

    private void initIntentFilter() {
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("action.UpdateUserInfoAfterLogin");
        refreshFilter.addAction("action.UpdateCardInfo");
        refreshFilter.addAction("action.UpdateContract");
        // Registered on the host activity rather than the fragment, so it has to be unregistered
        // on that same activity in onDestroy.
        activity.registerReceiver(mRefreshBroadcastReceiver, refreshFilter);
    }

    @Override
    public void onDestroy() {
        // 取消广播监听器
        activity.unregisterReceiver(mRefreshBroadcastReceiver);
        super.onDestroy();
    }
}
