/*
 * Shows the signed-in user's profile (photo, nickname, phone and sex) and lets the user change
 * each item. On activity creation it binds the views, routes clicks to onClick, requests the
 * profile and registers a receiver for "action.UpdateUserInfoAfterLogin". A profile response that
 * parses is stored in entity and written to the views. A photo change runs pick, then crop, then
 * upload, then a request that links the returned image id to the user. A sex change runs from a
 * bottom popup to a PUT request. Successful sex and photo updates broadcast the refresh action, so
 * the profile is fetched again.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.entity.UserEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.widget.CircelImageView;
import com.draroren.nongfutong.utils.GlideUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends BaseFragment {
    private RelativeLayout userInfoNickNameLayout;
    private RelativeLayout userInfoSexLayout;
    private RelativeLayout userInfoTelLayout;
    private RelativeLayout userPhotoLayout;
    private CircelImageView userInfoImage;
    private TextView userInfoNickName;
    private TextView userInfoTel;
    private TextView userInfoSex;
    private PopupWindow mPopWindow;
    private String photoPathNew;
    private UserEntity entity;
    private String nick;
    /**
     * Registered in initIntentFilter and unregistered in onDestroy. It also receives the
     * broadcasts this fragment sends after its own sex and photo updates, so each successful
     * update ends in a fresh profile fetch.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("action.UpdateUserInfoAfterLogin".equals(intent.getAction())) {
                getData();
            }
        }
    };

    /**
     * Leaves activity unassigned here, yet every request, the receiver registration and the popup
     * inflation go through activity.
     */
    public UserInfoFragment(){

    }

    public UserInfoFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null root the inflater ignores the layout params declared on the XML root
        // element.
        return inflater.inflate(R.layout.user_info_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("个人资料");
        setLeftBtnVisible();
        // initView must run before setListener and getData, because both use the bound views and a
        // profile response writes into them through displayValue.
        initView();
        setListener();
        getData();
        initIntentFilter();
    }

    private void initView() {
        View view = getView();
        userPhotoLayout = (RelativeLayout) view
                .findViewById(R.id.user_info_head_image_layout);
        userInfoNickNameLayout = (RelativeLayout) view
                .findViewById(R.id.user_info_nick_name_layout);
        userInfoSexLayout = (RelativeLayout) view
                .findViewById(R.id.user_info_sex_layout);
        userInfoTelLayout = (RelativeLayout) view
                .findViewById(R.id.user_info_tel_layout);
        userInfoImage = (CircelImageView) view
                .findViewById(R.id.user_info_head_image);
        userInfoNickName = (TextView) view.findViewById(R.id.user_info_nick_name);
        userInfoTel = (TextView) view.findViewById(R.id.user_info_tel);
        userInfoSex = (TextView) view.findViewById(R.id.user_info_sex);
    }

    private void displayValue() {
        // The photo URL is taken from the locally stored user, not from entity, so it reflects
        // what UpdatePhotoTask saved.
        GlideUtils.loadUserPhoto(activity, getUser(activity).getUrl(), userInfoImage);
        userInfoNickName.setText(entity.getNickname());
        userInfoTel.setText(entity.getUserTel());
        // Sex is a code: "1" shows 男 and "2" shows 女. Any other value leaves the text as the
        // layout default or the previous value.
        if("1".equals(entity.getSex())){
            userInfoSex.setText("男");
        } else if("2".equals(entity.getSex())){
            userInfoSex.setText("女");
        }
    }

    private void setListener() {
        // The fragment itself is the listener, so each row lands in onClick and is told apart by
        // view id.
        userPhotoLayout.setOnClickListener(this);
        userInfoNickNameLayout.setOnClickListener(this);
        userInfoSexLayout.setOnClickListener(this);
        userInfoTelLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This method serves both the profile rows and the popup buttons, because showPopupWindow
        // registers the fragment on those buttons too.
        super.onClick(v);
        Intent intent;
        switch (v.getId()){
            case R.id.user_info_head_image_layout:
                selectPhoto();
                break;
            case R.id.user_info_nick_name_layout:
                // The current nickname is known only once the profile has loaded.
                if (entity == null) {
                    break;
                }
                intent = new Intent(activity, UpdateNickNameActivity.class);
                intent.putExtra("get_nickname", entity.getNickname());
                startActivity(intent);
                break;
            case R.id.user_info_sex_layout:
                showPopupWindow();
                break;
            case R.id.user_info_tel_layout:
                // No current number is passed, unlike the nickname row.
                startActivity(new Intent(activity, UpdateTelActivity.class));
                break;
            // Each popup choice dismisses the popup and restores full window opacity before
            // acting. Cancel sends nothing.
            case R.id.popup_sex_man:
                mPopWindow.dismiss();
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
                updateSexData("1");
                break;
            case R.id.popup_sex_woman:
                mPopWindow.dismiss();
                lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
                updateSexData("2");
                break;
            case R.id.popup_sex_cancel:
                mPopWindow.dismiss();
                lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
                break;
        }

    }

    private void getData() {
        // POSTs the stored user_id and user_token. GetUserInfoTask parses the reply and, on
        // success, fills entity and the views. The two true flags match the constructor's
        // cancelable and showDialog parameters, with the please-wait string as the message.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        VolleyTask<UserEntity> getUserInfoTask = new GetUserInfoTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        getUserInfoTask.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/personal_infos", params, Method.POST);
    }

    private void showPopupWindow() {
        // A new popup and content view are built on every tap of the sex row.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.update_sex_popupwindow_layout, null);
        // 设置PopupWindow的View
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(contentView);
        TextView manBtn = (TextView) contentView.findViewById(R.id.popup_sex_man);
        TextView womanBtn = (TextView) contentView.findViewById(R.id.popup_sex_woman);
        TextView cancelBtn = (TextView) contentView.findViewById(R.id.popup_sex_cancel);
        manBtn.setOnClickListener(this);
        womanBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        mPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 必须设置BackgroundDrawable后setOutsideTouchable(true)才会有效
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        // The popup is anchored to a freshly inflated copy of the profile layout rather than to
        // the fragment's own view.
        View rootview = LayoutInflater.from(activity).inflate(R.layout.user_info_layout, null);
        mPopWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the activity window to 0.7 alpha while the popup shows. The dismiss listener below
        // restores 1.0.
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);

        // Also covers dismissal by an outside touch or the back key, which skip the button cases
        // in onClick.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * sex must be "1" or "2", matching the codes in displayValue.
     */
    private void updateSexData(final String sex) {
        // The code goes both into the request params and onto the task, so onSuccess can save
        // exactly the value the server accepted.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        params.put("sex", sex);
        UpdateSexTask updateSexTask = new UpdateSexTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        updateSexTask.sex = sex;
        updateSexTask.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/update_personal_sex", params, Method.PUT);
    }

    @Override
    public void uploadImageOk(ImageEntity entity) {
        super.uploadImageOk(entity);
        // The uploaded image's id is then tied to the user by a second request.
        updatePhotoData(entity.getImg_id());
    }

    private void initIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.UpdateUserInfoAfterLogin");
        activity.registerReceiver(mRefreshBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call made in onActivityCreated.
        activity.unregisterReceiver(mRefreshBroadcastReceiver);
        super.onDestroy();
    }

    private void updatePhotoData(final String img_id) {
        // POSTs the uploaded image id. UpdatePhotoTask reads the new photo URL from the reply.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("img_id", img_id);
        params.put("user_token", getUser(activity).getUser_token());
        VolleyTask<String> updatePhotoTask = new UpdatePhotoTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        updatePhotoTask.getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/User/upload_personal_picture", params, Method.POST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // picked image, crop it next
            case REQUEST_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The picker returns a list of paths. Only the first is cropped, and a
                        // missing or empty list ends handling.
                        ArrayList<String> names = data.getStringArrayListExtra("picker_result");
                        if (names == null || names.size() < 1) {
                            return;
                        }
                        String path = names.get(0);
                        cropImageUriAfterKikat(Uri.fromFile(new File(path)));
                    }
                }
                break;
            // cropped image, show and upload it
            case REQUEST_CROP_PHOTO:
                // A cancelled crop writes nothing, so there is no new photo to show or upload.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The crop result is read back from the fixed file userPhoto.jpg under IMAGE_PATH.
                File temp = new File(IMAGE_PATH, "userPhoto.jpg");
                Bitmap bm = decodeUriAsBitmap(Uri.fromFile(temp));
                // The cropped bitmap is shown before the upload, so it stays on screen even if the
                // upload or link request fails.
                userInfoImage.setImageBitmap(bm);
                photoPathNew = temp.getPath();
                submitImgTask(photoPathNew);
                break;
        }
    }

    /**
     * parJson reads tel, nickname, sex and url from the "data" object. A missing key throws
     * JSONException, which sets volleyError and returns null.
     */
    private class GetUserInfoTask extends VolleyTask<UserEntity> {

        public GetUserInfoTask(Activity activity, String mess, boolean cancelable, boolean showDialog) {
            super(activity, mess, cancelable, showDialog);
        }

        @Override
        public UserEntity parJson(JSONObject json) {
            try{
                JSONObject data = json.getJSONObject("data");
                UserEntity entity = new UserEntity();
                entity.setUserTel(data.getString("tel"));
                entity.setNickname(data.getString("nickname"));
                entity.setSex(data.getString("sex"));
                entity.setUrl(data.getString("url"));

                return entity;
            }catch (JSONException e){
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(UserEntity ent) {
            // A parse failure leaves the previous entity and the views unchanged.
            if (volleyError != null) {
                return;
            }
            if (ent != null) {
                // entity is assigned before displayValue, which reads it.
                entity = ent;
                displayValue();
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            // Shows the request error's message as a toast.
            showToast(volleyError.getMessage(), activity);

        }
    }

    /**
     * sex must be assigned before the request is sent, as updateSexData does, because onSuccess
     * saves this field rather than the server reply.
     */
    private class UpdateSexTask extends VolleyTask<String> {
        public String sex;

        public UpdateSexTask(Activity activity, String mess, boolean cancelable, boolean showDialog) {
            super(activity, mess, cancelable, showDialog);
        }

        @Override
        public String parJson(JSONObject json) {
            try{
                // Only the presence of "info" is checked. Its content is not inspected.
                return json.getString("info");
            }catch (JSONException e){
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
            // Any non-null info counts as success. The broadcast triggers getData through the
            // receiver, which redraws the sex label from the server.
            if (info != null) {
                saveSex(sex, activity);
                activity.sendBroadcast(new Intent("action.UpdateUserInfoAfterLogin"));
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            showToast(volleyError.getMessage(), activity);
        }
    }

    /**
     * Parses the new photo URL from data.url. On success it saves the URL locally, reloads the
     * image and broadcasts the refresh action.
     */
    private class UpdatePhotoTask extends VolleyTask<String>{
        public UpdatePhotoTask(Activity activity, String mess, boolean cancelable, boolean showDialog) {
            super(activity, mess, cancelable, showDialog);
        }

        @Override
        public String parJson(JSONObject json) {
            try{
                JSONObject data = json.getJSONObject("data");
                return data.getString("url");
            }catch (JSONException e){
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(String url) {
            if (volleyError != null) {
                return;
            }
            if (url != null) {
                saveUserPhoto(url, activity);
                // Loads from the just-saved stored user, so the view shows the URL returned by the
                // server.
                GlideUtils.loadUserPhoto(activity, getUser(activity).getUrl(), userInfoImage);
                activity.sendBroadcast(new Intent("action.UpdateUserInfoAfterLogin"));
            }
        }

        @Override
        public void onFailed(VolleyError volleyError) {
            // Shows the request error's message as a toast.
            showToast(volleyError.getMessage(), activity);
        }
    }
}
