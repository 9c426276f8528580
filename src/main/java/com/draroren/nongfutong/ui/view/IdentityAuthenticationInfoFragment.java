/*
 * Loads the user's identity-check record and shows it read-only: name, ID number, three photos and
 * a status panel. checkInfo posts user_id and user_token through CheckInfoTask, whose success
 * stores the parsed IdentityEntity in entity and calls display. display first hides every status
 * panel and the right button with hidden, then shows the ones matching entity's examine value. The
 * right button opens IdentityAuthenticationActivity for a result, and a 2017 result reloads the
 * record. Photo taps open ImageViewPagerActivity with that single image's URL.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.IdentityEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.utils.GlideUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份认证
 *
 */
public class IdentityAuthenticationInfoFragment extends BaseFragment {

    private TextView name, idcard;
    private ImageView handPhoto, idPositive, idBack;
    private LinearLayout seePhoto, pending, pass, noPass;

    public IdentityAuthenticationInfoFragment() {
    }

    public IdentityAuthenticationInfoFragment(Activity activity) {
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout root's layout parameters are not applied
        // against container.
        return inflater.inflate(R.layout.identify_authentication_info_layout, null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("身份认证");
        setLeftBtnVisible();
        initView();
        setListener();
        // checkInfo runs last because its success path writes into the views that initView looked
        // up.
        checkInfo();
    }

    private void initView() {
        View v = getView();
        name = (TextView) v.findViewById(R.id.identify_authentication_info_layout_name);
        idcard = (TextView) v.findViewById(R.id.identify_authentication_info_layout_idcard);
        handPhoto = (ImageView) v.findViewById(R.id.identify_authentication_info_layout_hand_photo);
        idPositive = (ImageView) v.findViewById(R.id.identify_authentication_info_layout_id_positive);
        idBack = (ImageView) v.findViewById(R.id.identify_authentication_info_layout_id_back);
        seePhoto = (LinearLayout) v.findViewById(R.id.identify_authentication_info_layout_see_photo);
        pending = (LinearLayout) v.findViewById(R.id.identify_authentication_info_layout_pending);
        pass = (LinearLayout) v.findViewById(R.id.identify_authentication_info_layout_pass);
        noPass = (LinearLayout) v.findViewById(R.id.identify_authentication_info_layout_no_pass);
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
        // Until the first record loads, every tap is ignored, since the image cases read URLs from
        // entity.
        if (entity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.identify_authentication_info_layout_see_photo:
                startActivity(new Intent(activity, SeePhotoActivity.class));
                break;
            case R.id.identity_see_photo:
                startActivity(new Intent(activity, SeePhotoActivity.class));
                break;
            case R.id.identify_authentication_info_layout_hand_photo:
                // Each photo opens the pager with a one-element images list and no id extra, so
                // the pager starts at its first item.
                Intent handIntent = new Intent(activity, ImageViewPagerActivity.class);
                List<String> handImages = new ArrayList<>();
                handImages.add(entity.getHold_identity_card_url());
                // The cast holds because the list was created as an ArrayList.
                handIntent.putStringArrayListExtra("images", (ArrayList<String>) handImages);
                startActivity(handIntent);
                break;
            case R.id.identify_authentication_info_layout_id_positive:
                Intent frontIntent = new Intent(activity, ImageViewPagerActivity.class);
                List<String> frontImages = new ArrayList<>();
                frontImages.add(entity.getFace_identity_card_url());
                frontIntent.putStringArrayListExtra("images", (ArrayList<String>) frontImages);
                startActivity(frontIntent);
                break;
            case R.id.identify_authentication_info_layout_id_back:
                Intent backIntent = new Intent(activity, ImageViewPagerActivity.class);
                List<String> backImages = new ArrayList<>();
                backImages.add(entity.getReverse_identity_card_url());
                backIntent.putStringArrayListExtra("images", (ArrayList<String>) backImages);
                startActivity(backIntent);
                break;
        }
    }

    @Override
    public void rightBtnOnclick() {
        super.rightBtnOnclick();
        Intent intent = new Intent(activity, IdentityAuthenticationActivity.class);
        startActivityForResult(intent, 2017);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2017 comes from rightBtnOnclick. The record reloads only when the result
        // code is also 2017; any other result leaves the screen as it was.
        if (requestCode == 2017 && resultCode == 2017) {
            checkInfo();
        }
    }


    /*审核查看*/
    private void checkInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        // The request runs behind a cancelable please-wait dialog.
        CheckInfoTask checkInfoTask = new CheckInfoTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true);
        checkInfoTask.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/User/check_info", map, Method.POST);
    }

    private class CheckInfoTask extends VolleyTask<IdentityEntity> {
        public CheckInfoTask(Activity activity, String hint, boolean cancelable, boolean showDialog) {
            super(activity, hint, cancelable, showDialog);
        }

        @Override
        public IdentityEntity parJson(JSONObject response) {
            IdentityEntity identityEntity = null;
            try {
                // data holds a JSON string that fastjson maps onto IdentityEntity. If data is
                // absent, parJson records a VolleyError and returns null.
                identityEntity = JSON.parseObject(response.getString("data"), IdentityEntity.class);
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return identityEntity;
        }

        @Override
        public void onSuccess(IdentityEntity info) {
            // A recorded parse error or a null entity leaves entity and the screen unchanged.
            if (volleyError != null) {
                return;
            }
            if (info != null) {
                entity = info;
                display();
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            IdentityAuthenticationInfoFragment.this.showToast(error.getMessage(), activity);
        }
    }

    /**
     * The last loaded record; onClick ignores taps while it is null.
     */
    private IdentityEntity entity;


    private void display() {
        name.setText(entity.getRealname());
        idcard.setText(entity.getIdentity_card());

        GlideUtils.loadImage(activity, entity.getHold_identity_card_url(), handPhoto);
        GlideUtils.loadImage(activity, entity.getFace_identity_card_url(), idPositive);
        GlideUtils.loadImage(activity, entity.getReverse_identity_card_url(), idBack);

        // hidden runs first, so a reload never leaves an earlier status panel or the right button
        // showing.
        hidden();
        // examine "1" shows only pending, and "2" shows only the right button. "3" shows only
        // pass. "4" shows noPass, the see-photo row and the right button with the same text as
        // "2". Any other value leaves everything hidden.
        if ("1".equals(entity.getExamine())) {
            pending.setVisibility(View.VISIBLE);
        } else if ("2".equals(entity.getExamine())) {
            setRightBtnVisible();
            setRightBtnText("认证");
        } else if ("3".equals(entity.getExamine())) {
            pass.setVisibility(View.VISIBLE);
        } else if ("4".equals(entity.getExamine())) {
            noPass.setVisibility(View.VISIBLE);
            seePhoto.setVisibility(View.VISIBLE);
            setRightBtnVisible();
            setRightBtnText("认证");
        }
    }

    /**
     * Hides the right button and all four optional panels; display calls this before choosing what
     * to show.
     */
    public void hidden() {
        setRightBtnInVisible();
        pending.setVisibility(View.GONE);
        pass.setVisibility(View.GONE);
        noPass.setVisibility(View.GONE);
        seePhoto.setVisibility(View.GONE);
    }


}
