/*
 * Collects a real name, an ID card number and three uploaded photos, then posts them for review.
 * Tapping a photo slot records the slot in imageType and starts photo selection. The picked path
 * goes to selectPhotoOk, compressOk sends a compressed path to submitImgTask, and uploadImageOk
 * stores the returned ImageEntity in that slot's field and shows it. The confirm button runs
 * isInputValid, then check posts the form through CheckTask. On success, CheckTask broadcasts an
 * update action, sets result 2017 on the host activity and finishes it.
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
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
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
 * 身份认证
 *
 */
public class IdentityAuthenticationFragment extends BaseFragment {

    private EditText name;
    private EditText idcard;
    private ImageView handPhoto;
    private ImageView idPositive;
    private ImageView idBack;
    private TextView seePhoto;

    public IdentityAuthenticationFragment() {
    }

    /**
     * Every toast, user lookup, image load and CheckTask below is given this activity field.
     */
    public IdentityAuthenticationFragment(Activity activity) {
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout root's layout parameters are not applied against
        // container.
        return inflater.inflate(R.layout.identity_authentication_edit_layout, null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("身份认证");
        setRightBtnVisible();
        setRightBtnText("确认");
        setLeftBtnVisible();
        // initView must run before setListener, which registers on the views initView looks up.
        initView();
        setListener();
    }

    private void initView() {
        View v = getView();
        seePhoto = (TextView) v.findViewById(R.id.identity_see_photo);
        name = (EditText) v.findViewById(R.id.identity_authentication_edit_layout_name);
        idcard = (EditText) v.findViewById(R.id.identity_authentication_edit_layout_idcard);
        handPhoto = (ImageView) v.findViewById(R.id.identity_authentication_edit_layout_hand_photo);
        idPositive = (ImageView) v.findViewById(R.id.identity_authentication_edit_layout_id_positive);
        idBack = (ImageView) v.findViewById(R.id.identity_authentication_edit_layout_id_back);
    }

    /**
     * The audit request goes out only when isInputValid() returns true, which means every field passed
     * its check.
     */
    @Override
    public void rightBtnOnclick() {
        super.rightBtnOnclick();
        if (isInputValid()) {
            check();
        }
    }

    private void setListener() {
        seePhoto.setOnClickListener(this);
        handPhoto.setOnClickListener(this);
        idPositive.setOnClickListener(this);
        idBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each photo slot stores its code before selectPhoto, so that uploadImageOk later knows
        // which field and view to fill.
        switch (v.getId()) {
            case R.id.identity_see_photo:
                startActivity(new Intent(activity, SeePhotoActivity.class));
                break;
            case R.id.identity_authentication_edit_layout_hand_photo:
                imageType = "1";
                selectPhoto();
                break;
            case R.id.identity_authentication_edit_layout_id_positive:
                imageType = "2";
                selectPhoto();
                break;
            case R.id.identity_authentication_edit_layout_id_back:
                imageType = "3";
                selectPhoto();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful REQUEST_PICK_PHOTO result is handled; a cancelled pick or null data
        // leaves every slot unchanged.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only the first returned path is used, and a missing or empty list is ignored.
                ArrayList<String> paths = data.getStringArrayListExtra("picker_result");
                if (paths != null && paths.size() >= 1) {
                    selectPhotoOk(paths.get(0));
                }
            }
        }
    }

    @Override
    public void compressOk(String imgPath) {
        super.compressOk(imgPath);
        // Each compressed image is uploaded at once, so a slot's ImageEntity is set only after its
        // upload completes.
        submitImgTask(imgPath);
    }

    @Override
    public void uploadImageOk(ImageEntity info) {
        super.uploadImageOk(info);
        // The upload lands in whichever slot was tapped most recently; any other imageType value
        // fills nothing.
        if ("1".equals(imageType)) {
            handPhotoEntity = info;
            GlideUtils.loadImage(activity, info.getUrl(), handPhoto);
        } else if ("2".equals(imageType)) {
            idPositiveEntity = info;
            GlideUtils.loadImage(activity, info.getUrl(), idPositive);
        } else if ("3".equals(imageType)) {
            idBackEntity = info;
            GlideUtils.loadImage(activity, info.getUrl(), idBack);
        }
    }

    /**
     * Checks stop at the first failure, with one toast each: empty name, empty ID number, then
     * each photo's img_id, and only after those the length limits.
     */
    public boolean isInputValid() {
        if (StringUtils.isEmpty(name.getText().toString().trim())) {
            showToast("请填写真实姓名", activity);
            return false;
        }

        if (StringUtils.isEmpty(idcard.getText().toString().trim())) {
            showToast("请填写真实身份证号", activity);
            return false;
        }

        if (handPhotoEntity == null || StringUtils.isEmpty(handPhotoEntity.getImg_id())) {
            showToast("请上传手持证件照", activity);
            return false;
        }

        if (idPositiveEntity == null || StringUtils.isEmpty(idPositiveEntity.getImg_id())) {
            showToast("请上传身份证正面照", activity);
            return false;
        }

        if (idBackEntity == null || StringUtils.isEmpty(idBackEntity.getImg_id())) {
            showToast("请上传身份证背面照", activity);
            return false;
        }

        // Trimmed names over 10 characters fail; for example an 11-character name passes the empty
        // check but stops here.
        if (name.getText().toString().trim().length() > 10) {
            showToast("姓名格式不正确", activity);
            return false;
        }

        // Trimmed ID length must be 15 to 18 inclusive: 15 and 18 pass, 14 and 19 fail. Only
        // length is checked, not the characters.
        if (idcard.getText().toString().trim().length() > 18 || idcard.getText().toString().trim().length() < 15) {
            showToast("身份证号格式不正确", activity);
            return false;
        }

        return true;
    }

    /*审核验证*/
    private void check() {
        // Relies on isInputValid() having just passed, so all three image entities are non-null here.
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getUser(activity).getUser_id());
        // Values are trimmed the same way isInputValid trimmed them, so the text sent matches the
        // text checked.
        map.put("realname", name.getText().toString().trim());
        map.put("identity_card", idcard.getText().toString().trim());
        map.put("hold_identity_card", handPhotoEntity.getImg_id());
        map.put("face_identity_card", idPositiveEntity.getImg_id());
        map.put("reverse_identity_card", idBackEntity.getImg_id());
        map.put("user_token", getUser(activity).getUser_token());
        CheckTask checkTask = new CheckTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        checkTask.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/User/check", map, Method.POST);
    }

    /**
     * Written by onClick and read by uploadImageOk; null until a slot is tapped.
     */
    private String imageType;

    /**
     * Each stays null until its upload completes; check sends their img_id values.
     */
    private ImageEntity handPhotoEntity;
    private ImageEntity idPositiveEntity;
    private ImageEntity idBackEntity;

    private class CheckTask extends VolleyTask<String> {
        public CheckTask(Activity activity, String hint, boolean cancelable, boolean showDialog) {
            super(activity, hint, cancelable, showDialog);
        }

        /**
         * Returns the server's info message. If info is absent, parJson records a VolleyError and
         * returns null, so onSuccess does nothing and shows no toast.
         */
        @Override
        public String parJson(JSONObject response) {
            try {
                return response.getString("info");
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
                IdentityAuthenticationFragment.this.showToast(info, activity);
                // IdentityAuthenticationInfoFragment reloads only when both request and result
                // code are 2017. The same intent is also broadcast with the update action before
                // the host finishes.
                Intent intent = new Intent("action.UpdateUserInfoAfterLogin");
                activity.setResult(2017, intent);
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            // Failures show the VolleyError's message as the toast, with no retry.
            IdentityAuthenticationFragment.this.showToast(error.getMessage(), activity);
        }
    }
}
