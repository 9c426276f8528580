/*
 * Lets the user change their password. They enter the old password, the new one and a
 * confirmation; the entries are checked locally and then sent to the server as MD5 hashes.
 * onActivityCreated finds the three fields and the button and registers this fragment as the click
 * listener. A click runs verifyData, and only if it passes does it run resetPassTask. The inner
 * task reads the response's "status". Only "1" counts as success: the new hash is stored locally
 * and the activity finishes.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePassFragment extends BaseFragment {

    private EditText oldPSW, newPSW, reNewPSW;
    private Button verificationBtn;

    public UpdatePassFragment() {

    }

    public UpdatePassFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.update_pass_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.update_pass);
        setLeftBtnVisible();
        initView();
        // Must follow initView, because the listener is set on verificationBtn, which initView
        // looks up.
        setListener();
    }

    private void initView() {
        View v = this.getView();
        oldPSW = (EditText) v.findViewById(R.id.update_pass_layout_oldpsw);
        newPSW = (EditText) v.findViewById(R.id.update_pass_layout_newpsw);
        reNewPSW = (EditText) v.findViewById(R.id.update_pass_layout_renewpsw);
        verificationBtn = (Button) v.findViewById(R.id.update_pass_layout_verification_btn);
    }

    private void setListener() {
        verificationBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.update_pass_layout_verification_btn:
                if (verifyData()) {
                    resetPassTask();
                }
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing exactly one toast. The old
     * password is checked by comparing its MD5 with getPass(activity), so the stored value must be
     * the MD5 of the current password.
     */
    private boolean verifyData() {
        if (StringUtils.isEmpty(oldPSW.getText().toString().trim())) {
            showToast("请输入原密码", activity);
            return false;
        }
        if (StringUtils.isEmpty(newPSW.getText().toString().trim())) {
            showToast("请输入新密码", activity);
            return false;
        }
        if (StringUtils.isEmpty(reNewPSW.getText().toString().trim())) {
            showToast("请输入确认密码", activity);
            return false;
        }
        if (!StringUtils.md5(oldPSW.getText().toString().trim()).equals(getPass(activity))) {
            showToast("原密码错误", activity);
            return false;
        }
        // Only a minimum length of 6 is enforced, and it is measured on the untrimmed text: e.g. "
        // abcd" has length 6 and passes.
        if (newPSW.getText().toString().length() < 6) {
            showToast("请输入6~16位的新密码", activity);
            return false;
        }
        // Compares the trimmed values, so "abc123" and " abc123 " count as the same password and
        // are rejected.
        if (oldPSW.getText().toString().trim().equals(newPSW.getText().toString().trim())) {
            showToast("新密码不可以与原密码相同", activity);
            return false;
        }
        if (!newPSW.getText().toString().trim().equals(reNewPSW.getText().toString().trim())) {
            showToast("两次输入密码不一致", activity);
            return false;
        }
        return true;
    }

    /**
     * Both passwords go out as StringUtils.md5 hashes of the trimmed text, alongside the user id
     * and token, as PUT parameters.
     */
    private void resetPassTask() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", getUser(activity).getUser_id());
        map.put("password", StringUtils.md5(oldPSW.getText().toString().trim()));
        map.put("new_password", StringUtils.md5(newPSW.getText().toString().trim()));
        map.put("user_token", getUser(activity).getUser_token());
        new ResetPassTask(activity, getResources().getString(R.string.please_wait_a_latter),
                true, true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/user/savePassword", map, Method.PUT);
    }

    // 修改密码请求
    private class ResetPassTask extends VolleyTask<String> {

        public ResetPassTask(Activity context, String loadingMessage,
                             boolean cancelable, boolean showDialog) {
            super(context, loadingMessage, cancelable, showDialog);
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
            if (volleyError != null) {
                return;
            }
            if (status != null) {
                // Any other status, e.g. "0", does nothing at all: no toast is shown and the
                // screen stays open.
                if ("1".equals(status)) {
                    showToast("修改密码成功", activity);
                    // Storing the new hash keeps the next verifyData comparison in line with the
                    // password the server now holds.
                    savePass(StringUtils.md5(newPSW.getText().toString().trim()), activity);
                    activity.finish();
                }
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            showToast(volleyError.getMessage(), activity);
        }
    }
}
