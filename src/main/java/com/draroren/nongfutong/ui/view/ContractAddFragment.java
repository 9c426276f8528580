/*
 * Collects the data for a new contract and posts it to the server: the signing unit (a town, then
 * a village, both loaded from the server), the signing, start and end dates, the area, the
 * representative and the contract photos. On startup it reads the launching intent, binds views
 * and fetches towns. Tapping a town fetches its villages into a second list inside an overlay.
 * Picked photos are uploaded one after another through the compress and upload callbacks, and each
 * returned ImageEntity is stored in photoIdList in photoUrlList order. Submitting runs
 * isInputValid and then addContract, whose reply shows a toast, sends a broadcast and finishes the
 * host activity.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.core.entity.RegionEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;
import com.draroren.nongfutong.ui.adapter.ChoisePhotoGridAdapter;
import com.draroren.nongfutong.ui.adapter.TownListAdapter;
import com.draroren.nongfutong.ui.adapter.VillageListAdapter;
import com.draroren.nongfutong.ui.widget.GridForScroll;
import com.draroren.nongfutong.utils.DateFormatUtils;
import com.draroren.nongfutong.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click and item-click listener for its own views; onClick extends the base handler,
 * and one onItemClick routes the town list, village list and photo grid by the parent's view id.
 */
public class ContractAddFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Read from the intent in getValue. A value of "1" means a passed contract pre-fills the form,
     * and it also locks the signing unit once a village id exists.
     */
    private String type;
    /**
     * Pre-fill source when type is "1"; it may be absent, which initView checks before use.
     */
    private ContractManagementEntity contract;

    /**
     * Towns from the last non-empty town response; null until one arrives. The check flags on
     * these entities drive the town adapter's highlight.
     */
    private List<RegionEntity> townLists;

    /**
     * Villages of the currently selected town, replaced by each non-empty village response.
     */
    private List<RegionEntity> villageLists;

    private EditText signingArea;
    private EditText signingRepresentative;
    private EditText representativeTel;
    private TextView startTime;
    private RelativeLayout startTimeLayout;
    private TextView endTime;
    private RelativeLayout endTimeLayout;
    private TextView signingDate;
    private RelativeLayout signingDateLayout;
    private TextView glass;
    private LinearLayout townVillage;
    private ListView townList;
    private ListView villageList;
    private TownListAdapter townAdapter;
    private VillageListAdapter villageAdapter;
    private RelativeLayout choiseLayout;
    private TextView choiseTxt;
    /**
     * Selected town; set to the first town when towns load and replaced by taps. getVillageData
     * sends its id, so it must be non-null before a village request.
     */
    private RegionEntity townInfo;
    /**
     * Village to submit; addContract sends only its id. Cleared when a new town is tapped, and in
     * edit mode built from the contract's village id with no name.
     */
    private RegionEntity villageInfo;

    /**
     * These three strings are year-month-day without zero padding; addContract turns each into a
     * timestamp with DateFormatUtils.timestamp.
     */
    private String signingDateStr;// 签约日期
    private String startDateStr;// 开始时间
    private String endDateStr;// 结束时间
    /**
     * Selects which date showDate edits: "1" for start, "2" for end. onClick sets it right before
     * showDate, and both the dialog title and its callback read it.
     */
    private String timeType;


    /**
     * Last value parsed from the area field by isInputValid. It keeps an earlier value when the
     * field is empty, but the empty-field check rejects that case.
     */
    private double area;

    private GridForScroll gridView;
    /**
     * Uploaded images in upload order, which follows photoUrlList; null before the first pick and
     * rebuilt from scratch after every pick. Its ids are what addContract sends.
     */
    private ArrayList<ImageEntity> photoIdList;
    /**
     * Local paths of the chosen photos, followed by the "camera_default" placeholder tile while
     * fewer than six photos are present; it holds at most six real entries.
     */
    private ArrayList<String> photoUrlList;
    private ChoisePhotoGridAdapter adapter;
    /**
     * Index in photoUrlList of the photo currently being uploaded; advanced in uploadImageOk.
     */
    private int uploadImagePosi;

    /**
     * Loads the town list; parJson maps each element of the data array to a RegionEntity holding
     * only id and name.
     */
    private class GetTownDataTask extends VolleyTask<List<RegionEntity>> {

        public GetTownDataTask(Activity activity, String waitTip,
                               boolean isCancel, boolean showLoading) {
            super(activity, waitTip, isCancel, showLoading);

        }

        @Override
        public List<RegionEntity> parJson(JSONObject obj) {
            List<RegionEntity> retList = new ArrayList<>();
            // A JSONException is only logged. A bad entry partway through returns the towns parsed
            // before it, and a missing data array returns an empty list.
            try {
                JSONArray array = obj.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    RegionEntity entity = new RegionEntity();
                    entity.setId(item.getString("id"));
                    entity.setName(item.getString("name"));
                    retList.add(entity);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return retList;
        }

        @Override
        public void onSuccess(List<RegionEntity> result) {
            // volleyError is a VolleyTask field; when it is set, the reply is treated as failed
            // and the lists are left untouched.
            if (volleyError != null) {
                return;
            }
            if (result == null) {
                return;
            }
            // The village list of an earlier town is hidden even when the result is empty; only a
            // non-empty result replaces the towns.
            villageList.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                townLists = result;
                // The first town is preselected and flagged "1" so it shows as checked, but its
                // villages are not requested until the user taps a town.
                townInfo = townLists.get(0);
                townLists.get(0).setCheck("1");
                townAdapter.setList(townLists);
                townAdapter.notifyDataSetChanged();
            }


        }

        @Override
        public void onFailed(VolleyError error) {
            // Shows the Volley error message as a toast; both lists keep their current content.
            showToast(error.getMessage(),activity);
        }

    }

    /**
     * Loads the villages of townInfo, parsing the data/id/name fields the same way as
     * GetTownDataTask.
     */
    private class GetVillageDataTask extends VolleyTask<List<RegionEntity>> {

        public GetVillageDataTask(Activity activity, String waitTip,
                                  boolean isCancel, boolean showLoading) {
            super(activity, waitTip, isCancel, showLoading);

        }

        @Override
        public List<RegionEntity> parJson(JSONObject obj) {
            List<RegionEntity> retList = new ArrayList<>();
            try {
                JSONArray array = obj.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    RegionEntity entity = new RegionEntity();
                    entity.setId(item.getString("id"));
                    entity.setName(item.getString("name"));
                    retList.add(entity);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return retList;
        }

        @Override
        public void onSuccess(List<RegionEntity> result) {
            if (volleyError != null) {
                return;
            }
            if (result == null) {
                return;
            }
            // Only a non-empty result replaces villageLists and reveals the list. An empty one
            // leaves it hidden, since the town tap has already hidden it.
            if (result != null && result.size() > 0) {
                villageLists = result;
                villageAdapter.setList(villageLists);
                villageAdapter.notifyDataSetChanged();
                villageList.setVisibility(View.VISIBLE);
            }


        }

        @Override
        public void onFailed(VolleyError error) {
            showToast(error.getMessage(),activity);
        }

    }


    /**
     * Posts the new contract; the server's info string is both the success signal and the toast
     * text.
     */
    private class ContractTask extends VolleyTask<String> {

        public ContractTask(Activity activity, String waitTip,
                            boolean isCancel, boolean showLoading) {
            super(activity, waitTip, isCancel, showLoading);

        }

        @Override
        public String parJson(JSONObject obj) {
            String info = null;
            try {
                info = obj.getString("info");
            } catch (JSONException e) {
                e.printStackTrace();
                // Setting volleyError makes onSuccess return early, so a reply without info
                // neither broadcasts nor closes the screen.
                volleyError = new VolleyError("JSON解析错误");
                return null;
            }
            return info;

        }

        @Override
        public void onSuccess(String result) {
            if (volleyError != null) {
                return;
            }
            if (result != null) {
                showToast(result, activity);
                // Notifies any receiver registered for action.UpdateContract before the host
                // activity is finished.
                Intent intent = new Intent("action.UpdateContract");
                activity.sendBroadcast(intent);
                activity.finish();

            }

        }

        @Override
        public void onFailed(VolleyError error) {
            showToast(error.getMessage(),activity);
        }

    }

    /**
     * 新建合同
     */
    private void addContract() {
        // Called only after isInputValid() returned true, so villageInfo, all three dates and at least
        // one photo id are present.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("village_id", villageInfo.getId());
        params.put("sign_area",signingArea.getText().toString().trim());
        params.put("sign_time",DateFormatUtils.timestamp(signingDateStr)+"");
        params.put("begin_time", DateFormatUtils.timestamp(startDateStr) + "");
        params.put("end_time", DateFormatUtils.timestamp(endDateStr) + "");
        params.put("village_represent", signingRepresentative.getText().toString().trim());
        params.put("represent_tel", representativeTel.getText().toString().trim());
        // Image ids are joined with commas, e.g. ids 12 and 15 give "12,15,", and the substring
        // below drops the last comma to give "12,15". isInputValid() guarantees photoIdList is
        // non-empty, so the string is never empty at that point.
        String imgIds = "";
        for (ImageEntity entity : photoIdList) {
            imgIds = imgIds + entity.getImg_id()+",";

        }
        params.put("contract_img",imgIds.substring(0,imgIds.length()-1));
        params.put("user_token",getUser(activity).getUser_token());
        ContractTask task = new ContractTask(activity, getResources()
                .getString(R.string.please_wait_a_latter), true, true);
        task.getJsonObjectRequest("https://backend.example/nongfutong/index.php?s=/Jmobile/Contract/add", params, Method.POST);


    }

    public ContractAddFragment() {

    }

    /**
     * Stores the host activity in the base-class field that every request, toast and dialog in
     * this class uses.
     */
    public ContractAddFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.contract_add_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getValue must run before initView, which reads type and contract. initView must come
        // before setListener and getTownData, because both use its views and the town reply writes
        // to townAdapter.
        super.onActivityCreated(savedInstanceState);
        getValue();
        setTitle("添加合同");
        setLeftBtnVisible();
        setRightBtnVisible();
        setRightBtnText("提交");
        initView();
        setListener();
        getTownData(false);
    }

    private void getValue() {
        // Either extra may be absent; a null type means no pre-fill happens.
        type = activity.getIntent().getStringExtra("type");
        contract = (ContractManagementEntity) activity.getIntent().getSerializableExtra("contract");

    }

    private void initView() {
        View v = getView();
        signingArea = (EditText) v.findViewById(R.id.contract_add_layout_signing_area);

        signingRepresentative = (EditText) v.findViewById(R.id.contract_add_layout_signing_representative);

        representativeTel = (EditText) v.findViewById(R.id.contract_add_layout_representative_tel);
        startTimeLayout = (RelativeLayout) v.findViewById(R.id.contract_add_layout_start_time_layout);
        endTimeLayout = (RelativeLayout) v.findViewById(R.id.contract_add_layout_end_time_layout);
        startTime = (TextView) v.findViewById(R.id.contract_add_layout_start_time);
        endTime = (TextView) v.findViewById(R.id.contract_add_layout_end_time);
        signingDateLayout = (RelativeLayout) v.findViewById(R.id.contract_add_layout_signing_date_layout);
        signingDate = (TextView) v.findViewById(R.id.contract_add_layout_signing_date);
        glass = (TextView) v.findViewById(R.id.contract_add_layout_glass);
        townVillage = (LinearLayout) v.findViewById(R.id.contract_add_layout_town_village);
        choiseLayout = (RelativeLayout) v.findViewById(R.id.contract_add_layout_signing_unit_layout);
        choiseTxt = (TextView) v.findViewById(R.id.contract_add_layout_signing_unit);

        townList = (ListView) v.findViewById(R.id.contract_add_layout_town_list);
        townAdapter = new TownListAdapter(activity);
        townList.setAdapter(townAdapter);
        villageList = (ListView) v.findViewById(R.id.contract_add_layout_village_list);
        villageAdapter = new VillageListAdapter(activity);
        villageList.setAdapter(villageAdapter);

        gridView = (GridForScroll) v.findViewById(R.id.contract_update_grid);
        adapter = new ChoisePhotoGridAdapter(activity);
        gridView.setAdapter(adapter);
        // Starts with only the placeholder, so the grid shows a single tile that opens photo
        // picking when tapped.
        photoUrlList = new ArrayList<>();
        photoUrlList.add("camera_default");
        adapter.setList(photoUrlList);
        adapter.notifyDataSetChanged();
        // The pre-filled unit text and village id let the unit check in isInputValid pass without
        // the overlay, and onClick then keeps the overlay closed. Dates and photos are not
        // pre-filled, so they still need to be chosen.
        if ("1".equals(type)) {
            if (contract != null) {
                if (!StringUtils.isEmpty(contract.getSign_address())) {
                    choiseTxt.setText(contract.getSign_address());
                }
                // 重新设置村id
                if (!StringUtils.isEmpty(contract.getVillage_id())) {
                    villageInfo = new RegionEntity();
                    villageInfo.setId(contract.getVillage_id());
                }
                if (!StringUtils.isEmpty(contract.getSign_area())) {
                    signingArea.setText(contract.getSign_area());
                }


            }
        }
    }

    private void setListener() {
        // Every registration points at this fragment; onClick and onItemClick then dispatch by
        // view id.
        gridView.setOnItemClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        signingDateLayout.setOnClickListener(this);
        glass.setOnClickListener(this);
        choiseLayout.setOnClickListener(this);
        townList.setOnItemClickListener(this);
        villageList.setOnItemClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // The base handler runs first for every click, then this switch handles the form's own
        // views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.contract_add_layout_start_time_layout:
                // timeType must be set before showDate, because the dialog title and its date
                // callback both read it.
                timeType = "1";
                hideKeyboard(activity);
                showDate();
                break;
            case R.id.contract_add_layout_end_time_layout:
                timeType = "2";
                hideKeyboard(activity);
                showDate();
                break;
            case R.id.contract_add_layout_signing_date_layout:
                hideKeyboard(activity);
                showSigningDate();
                break;
            // The glass view is shown together with the overlay; tapping it hides both and leaves
            // the current selection as it is.
            case R.id.contract_add_layout_glass:
                townVillage.setVisibility(View.GONE);
                glass.setVisibility(View.GONE);
                break;
            case R.id.contract_add_layout_signing_unit_layout:
                // 编辑已有合同时签约单位不可更改
                if ("1".equals(type)) {
                    if (villageInfo != null && !StringUtils.isEmpty(villageInfo.getId())) {
                        break;
                    }
                }
                // The overlay opens over lists that are already filled, since towns are requested
                // at startup.
                glass.setVisibility(View.VISIBLE);
                townVillage.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (parent.getId()) {
            case R.id.contract_add_layout_town_list:
                // The row id is used as the list index, so this relies on the adapter returning
                // positions as ids.
                townInfo = townLists.get((int) id);
                villageInfo = null;
                // Only one town keeps check "1": all flags are cleared and then the tapped one is
                // set. For example, tapping the third row after the first leaves only index 2
                // checked.
                for (int i = 0; i < townLists.size(); i++) {
                    townLists.get(i).setCheck("0");
                }
                townLists.get((int) id).setCheck("1");
                townAdapter.setList(townLists);
                townAdapter.notifyDataSetChanged();
                villageList.setVisibility(View.GONE);
                // Only the town name is shown until a village is picked. villageInfo from an
                // earlier choice is cleared, so it can't belong to the previous town.
                choiseTxt.setText(townInfo.getName());
                getVillageData(false);

                break;
            case R.id.contract_add_layout_village_list:
                // Same row-id-as-index rule and single check flag as for towns, applied to the
                // village list.
                villageInfo = villageLists.get((int) id);
                for (int i = 0; i < villageLists.size(); i++) {
                    villageLists.get(i).setCheck("0");
                }
                villageLists.get((int) id).setCheck("1");
                villageAdapter.setList(villageLists);
                villageAdapter.notifyDataSetChanged();
                // Closing the overlay here means a complete choice takes one town tap followed by
                // one village tap.
                choiseTxt.setText(townInfo.getName() + " - " + villageInfo.getName());
                townVillage.setVisibility(View.GONE);
                glass.setVisibility(View.GONE);

                break;
            case R.id.contract_update_grid:
                // The placeholder always sits last, so a tap on the last cell holding
                // "camera_default" starts picking. A tap on any other cell removes that photo.
                if (position == parent.getCount() - 1
                        && "camera_default"
                        .equals(photoUrlList.get(position))) {
                    selectPhoto();
                } else {
                    // With six photos the placeholder is absent, so it is appended before the
                    // removal to give the grid an add tile again. For example, six photos and a
                    // tap on index 2: the list grows to seven, loses index 2, and ends with five
                    // photos plus the placeholder.
                    if (photoUrlList.size() == 6
                            && !"camera_default".equals(photoUrlList.get(5))) {
                        photoUrlList.add("camera_default");
                    }
                    // Both lists share indices, so the same position is removed from each. The
                    // bound checks skip ids whose upload has not finished.
                    if (photoIdList != null
                            && position < photoIdList.size()) {
                        photoIdList.remove(position);
                    }
                    if (photoUrlList != null
                            && position < photoUrlList.size()) {
                        photoUrlList.remove(position);

                    }
                    adapter.notifyDataSetChanged();
                }
        }

    }

    @Override
    public void rightBtnOnclick() {
        super.rightBtnOnclick();
        // isInputValid returns true only when every field passes, so a true result allows the submit.
        if (isInputValid()) {
            addContract();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing a toast for it: unit,
     * signing date, start date, end date, area present, first photo id, area limit. A true result
     * means every field addContract reads is set.
     */
    public boolean isInputValid() {
        // A non-numeric area fails here, before all other checks, with the same message as an
        // empty area.
        if (!StringUtils.isEmpty(signingArea.getText().toString())) {
            try {
                area = Double.parseDouble(signingArea.getText().toString());
            } catch (NumberFormatException e) {
                showToast("请输入签约面积", activity);
                return false;
            }
        }

        // Both the shown text and a village id are required. A tapped town with no village sets
        // the text but leaves villageInfo null, so it fails here.
        if (StringUtils.isEmpty((choiseTxt.getText().toString().trim())) || (villageInfo == null || StringUtils.isEmpty(villageInfo.getId()))) {
            showToast("请选择签约单位", activity);
            return false;
        }
        // Each date needs both its label and its stored string; addContract converts only the
        // strings.
        if (StringUtils.isEmpty(signingDate.getText().toString().trim()) || StringUtils.isEmpty(signingDateStr)) {
            showToast("请选择签约日期", activity);
            return false;
        }
        if (StringUtils.isEmpty(startTime.getText().toString().trim()) || StringUtils.isEmpty(startDateStr)) {
            showToast("请选择土地流转开始日期", activity);
            return false;
        }
        if (StringUtils.isEmpty(endTime.getText().toString().trim()) || StringUtils.isEmpty(endDateStr)) {
            showToast("请选择土地流转结束日期", activity);
            return false;
        }
        if (StringUtils.isEmpty(signingArea.getText().toString().trim())) {
            showToast("请输入签约面积", activity);
            return false;
        }

        // Only the first image's id is tested; an empty list or a missing first id blocks
        // submitting.
        if (photoIdList == null || photoIdList.size() < 1 || StringUtils.isEmpty(photoIdList.get(0).getImg_id())) {
            showToast("请上传合同照片", activity);
            return false;
        }
        // Areas above 999999999 are rejected; for example, 1000000000 fails while 999999999
        // passes.
        if (area != 0 && area > 999999999) {
            showToast("签约面积超过上限", activity);
            return false;
        }


        return true;
    }


    private void showSigningDate() {
        // The dialog opens on today's date.
        Calendar c = Calendar.getInstance(Locale.CHINA);

        c.setTime(new Date());

        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码

        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        // The chosen day keeps the current time of day, because getInstance starts
                        // from now.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // c1为当前时间
                        Date date = new Date(System.currentTimeMillis());
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(date);

                        String dateStr = null;

                        // 签约日期不可晚于今天
                        if (c1.compareTo(c) == -1) {
                            showToast("时间选择错误", activity);
                            // A future pick is replaced by today's date rather than rejected, so
                            // picking tomorrow stores today.
                            dateStr = c1.get(Calendar.YEAR) + "-"
                                    + (c1.get(Calendar.MONTH) + 1) + "-"
                                    + c1.get(Calendar.DAY_OF_MONTH);
                        } else {
                            // Calendar months are 0-based, hence the +1. There is no zero padding,
                            // so the first day of month 9 prints as year-9-1.
                            dateStr = c.get(Calendar.YEAR) + "-"
                                    + (c.get(Calendar.MONTH) + 1) + "-"
                                    + c.get(Calendar.DAY_OF_MONTH);
                        }
                        signingDateStr = dateStr;
                        signingDate.setText(signingDateStr);
                    }
                },
                mYear, mMonth, mDay);
        dialog.setTitle("请选择签约日期");
        dialog.show();
    }

    private void showDate() {
        Calendar c = Calendar.getInstance(Locale.CHINA);

        c.setTime(new Date());

        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码

        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        Date date = new Date(System.currentTimeMillis());
                        Calendar.getInstance().setTime(date);

                        // The pick is stored first, so the comparison below sees the new value
                        // together with the other bound.
                        String dateStr = year + "-" + (month + 1) + "-" + dayOfMonth;
                        if ("1".equals(timeType)) {

                            startDateStr = dateStr;
                        } else if ("2".equals(timeType)) {
                            endDateStr = dateStr;
                        }
                        // c1为开始时间 c2是结束时间
                        Calendar c1 = Calendar.getInstance();
                        if (!StringUtils.isEmpty(startDateStr)) {
                            c1.setTime(new Date(DateFormatUtils.parseDateToLong(startDateStr)));
                        }
                        Calendar c2 = Calendar.getInstance();
                        if (!StringUtils.isEmpty(endDateStr)) {
                            c2.setTime(new Date(DateFormatUtils.parseDateToLong(endDateStr)));
                        }


                        if ("1".equals(timeType)) {

                            if (!(StringUtils.isEmpty(startDateStr) || StringUtils.isEmpty(endDateStr))) {
                                // A start later than the end is clamped to the end's day, rebuilt
                                // from c2 in the same format. For example, with the end on the
                                // 10th, picking the 12th as start stores the 10th.
                                if (c1.compareTo(c2) == 1) {
                                    if (!endDateStr.equals(dateStr)) {

                                        showToast("开始时间不可大于结束时间，请重新选择", activity);
                                    }
                                    dateStr = c2.get(Calendar.YEAR) + "-"
                                            + (c2.get(Calendar.MONTH) + 1) + "-"
                                            + c2.get(Calendar.DAY_OF_MONTH);

                                }
                            }
                            startDateStr = dateStr;
                            startTime.setText(startDateStr);
                        } else if ("2".equals(timeType)) {
                            if (!(StringUtils.isEmpty(startDateStr) || StringUtils.isEmpty(endDateStr))) {
                                // An end earlier than the start is clamped up to the start's day
                                // in the same way, rebuilt from c1.
                                if (c1.compareTo(c2) == 1) {
                                    if (!startDateStr.equals(dateStr)) {

                                        showToast("结束时间不可小于开始时间，请重新选择", activity);
                                    }
                                    dateStr = c1.get(Calendar.YEAR) + "-"
                                            + (c1.get(Calendar.MONTH) + 1) + "-"
                                            + c1.get(Calendar.DAY_OF_MONTH);
                                }
                            }
                            endDateStr = dateStr;
                            endTime.setText(endDateStr);
                        }
                    }
                },
                mYear, mMonth, mDay);
        // The title follows timeType, which onClick set before this call.
        if ("1".equals(timeType)) {
            dialog.setTitle("请选择开始时间");
        } else if ("2".equals(timeType)) {
            dialog.setTitle("请选择结束时间");
        }
        dialog.show();
    }


    /**
     * 获取镇的数据
     */
    private void getTownData(boolean showLoading) {
        // Called once from onActivityCreated; GetTownDataTask fills and preselects the town list
        // when the reply arrives.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        GetTownDataTask task = new GetTownDataTask(activity, getResources()
                .getString(R.string.please_wait_a_latter), true, showLoading);
        task.getJsonObjectRequest("https://backend.example/nongfutong/index.php?s=/Jmobile/City/town", params, Method.POST);
    }

    /**
     * 获取村的数据
     */
    private void getVillageData(boolean showLoading) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", getUser(activity).getUser_id());
        params.put("user_token", getUser(activity).getUser_token());
        // townInfo must be set here; only a town tap calls this, and it assigns townInfo first.
        params.put("town", townInfo.getId());
        GetVillageDataTask task = new GetVillageDataTask(activity, getResources()
                .getString(R.string.please_wait_a_latter), true, showLoading);
        task.getJsonObjectRequest("https://backend.example/nongfutong/index.php?s=/Jmobile/City/village", params, Method.POST);
    }

    @Override
    public void choisePhoto() {
        // Both base-class folders are created if they are absent, before the picker opens.
        File imgDir = new File(IMG_DIR);
        File imageDir = new File(IMAGE_PATH);
        if (!imgDir.exists()) {
            imgDir.mkdir();
        }
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        int maxCount;
        if (photoUrlList != null) {
            // The picker limit is whatever remains of six; for example, four photos already chosen
            // give max_num 2.
            maxCount = 6 - withoutPlaceholder(photoUrlList).size();
        } else {
            maxCount = 6;
        }
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("is_show_camera", true);
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", maxCount);
        // REQUEST_PICK_PHOTO must match the check in onActivityResult.
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Always returns a new list without entries containing "camera_default", never null; a null
     * input gives an empty list.
     */
    private ArrayList<String> withoutPlaceholder(ArrayList<String> list) {
        ArrayList<String> result = new ArrayList<String>();
        if (list == null) {
            return result;
        }
        for (String url : list) {
            if (!url.contains("camera_default")) {
                result.add(url);
            }
        }
        return result;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful, non-empty reply to the picker request is handled.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> photos = data.getStringArrayListExtra("picker_result");
            if (photoUrlList != null) {
                // The placeholder is removed, the picked paths are appended after the existing
                // photos, and the placeholder is restored while there are fewer than six.
                photoUrlList = withoutPlaceholder(photoUrlList);
                photoUrlList.addAll(photos);
            }
            if (photoUrlList.size() < 6) {
                photoUrlList.add("camera_default");
            }
            adapter.setList(photoUrlList);
            adapter.notifyDataSetChanged();

            // Every photo, old and new, is uploaded again from index 0, so photoIdList is rebuilt
            // in photoUrlList order.
            photoIdList = new ArrayList<>();
            uploadImagePosi = 0;// 第一次从0开始
            selectPhotoOk(photoUrlList.get(uploadImagePosi));
        }
    }

    @Override
    public void compressOk(String filePath) {
        super.compressOk(filePath);
        // Each compressed file goes straight to upload, and uploadImageOk then continues the
        // chain.
        submitImgTask(filePath);
    }

    /**
     * 上传图片ok，可以上传下张图片
     *
     * @param entity
     */
    @Override
    public void uploadImageOk(ImageEntity entity) {
        super.uploadImageOk(entity);
        // The entity is appended in position uploadImagePosi, which keeps ids aligned with
        // photoUrlList.
        photoIdList.add(entity);
        uploadImagePosi = uploadImagePosi + 1;
        // The chain ends once the index reaches the number of real photos, so the placeholder is
        // never uploaded. For example, with three photos it stops after the third callback, when
        // the index becomes 3.
        if (withoutPlaceholder(photoUrlList) == null
                || uploadImagePosi >= withoutPlaceholder(photoUrlList).size()) {
            showToast("图片上传成功", activity);
        } else {
            selectPhotoOk(photoUrlList.get(uploadImagePosi));
        }

    }

    /**
     * 上传图片失败
     */
    @Override
    public void uploadImageFailed(String error) {
        // The failed photo's index is shown 1-based. No next upload is started here, so photos
        // after the failed one keep no ids.
        showToast("第" + (uploadImagePosi + 1) + "张图片上传失败", activity
        );
    }
}
