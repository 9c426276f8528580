/*
 * Lets the user edit their nickname and save it on the server. onActivityCreated sets up the title
 * bar, reads the current nickname from the hosting activity's intent and fills the edit box. The
 * right "save" button sends a PUT with the user id, token and trimmed nickname, but only if the
 * trimmed text is not empty. The inner task reads the response's "info" field; when it is present,
 * the nickname is stored locally, a user-info broadcast is sent and the activity closes. Only the
 * one-argument constructor here assigns activity, which every step reads.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class UpdateNickNameFragment extends BaseFragment {

    private EditText nickName;

    private String currentNickName;

    public UpdateNickNameFragment() {

    }

    public UpdateNickNameFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.update_nick_name_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("修改昵称");
        setRightBtnVisible();
        setLeftBtnVisible();
        setRightBtnText("保存");
        // Must run before initView, which reads currentNickName; initView calls length() on it, so
        // the intent must carry the "get_nickname" extra or that call throws.
        getValue();
        initView();
    }

    private void getValue() {
        currentNickName = activity.getIntent().getStringExtra("get_nickname");
    }

    private void initView() {
        View v = this.getView();
        nickName = (EditText) v.findViewById(R.id.update_nick_name);
        nickName.setText(currentNickName);
        // Puts the cursor after the existing text, e.g. "Tom" gives selection index 3, so typing
        // continues at the end.
        nickName.setSelection(currentNickName.length());
    }

    @Override
    public void rightBtnOnclick() {
        super.rightBtnOnclick();
        // Trimming first means whitespace-only input such as "   " becomes "" and is rejected with
        // a toast instead of being sent.
        if (!StringUtils.isEmpty(nickName.getText().toString().trim())) {
            saveNickNameTask();
        } else {
            showToast("昵称不能为空", activity);
        }
    }

    private void saveNickNameTask() {
        Map<String, String> map = new HashMap<>();//提交数据
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        map.put("nickname", nickName.getText().toString().trim());
        // Per the constructor's parameter names, the loading dialog is shown and can be cancelled;
        // the map goes out as the PUT body parameters.
        new UpdateUserInfoRealNameTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/update_personal_nickname", map, Method.PUT);
    }

    private class UpdateUserInfoRealNameTask extends VolleyTask<String> {

        public UpdateUserInfoRealNameTask(Activity context, String loadingMessage, boolean cancelable, boolean showDialog) {
            super(context, loadingMessage, cancelable, showDialog);
        }

        @Override
        public String parJson(JSONObject jsonObject) {
            // Returns the response's "info" string. If the key is missing, it records a
            // VolleyError in the inherited field and returns null, which onSuccess checks.
            String info = null;
            try {
                info = jsonObject.getString("info");
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return info;
        }

        @Override
        public void onSuccess(String info) {
            // A parse error recorded in parJson stops the success path, so nothing is saved and
            // the activity stays open.
            if (volleyError != null) {
                return;
            }
            if (info != null) {
                // Reads the edit box again when the response arrives and stores whatever it holds
                // then, trimmed. The broadcast lets other screens refresh the user info.
                saveUserName(nickName.getText().toString().trim(), activity);
                activity.sendBroadcast(new Intent("action.UpdateUserInfoAfterLogin"));
                activity.finish();
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            // Network and server errors only show their message; the screen stays open so the user
            // can retry.
            showToast(volleyError.getMessage(), activity);
        }
    }
}
