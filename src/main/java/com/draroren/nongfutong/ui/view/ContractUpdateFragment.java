/*
 * Edits an existing contract. It reads the contract id from the hosting activity's intent, loads
 * the contract and the town list from the server, and fills the form. The user can then change the
 * signing unit through a town-then-village panel, set three dates through date dialogs, and keep
 * up to six photos. photoUrlList drives the photo grid and ends with a "camera_default" add tile
 * while fewer than six photos are present. photoIdList keeps the server image entries in the same
 * order, and new picks are uploaded one at a time through the base fragment's compress and upload
 * callbacks. Submitting validates the form, sends a PUT with dates turned into timestamps and
 * comma-joined image ids, then broadcasts "action.UpdateContract" and finishes the activity.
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

import com.alibaba.fastjson.JSON;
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
 * One onItemClick serves the photo grid, the town list and the village list, told apart by the
 * parent view id; clicks on plain views go through the onClick override.
 */
public class ContractUpdateFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private EditText contractNumber;
    private RelativeLayout choiseLayout;
    private TextView choiseTxt;
    private ListView townList;
    /**
     * Null until the first non-empty town response arrives; town clicks index into it with the
     * adapter item id.
     */
    private List<RegionEntity> townLists;
    private TownListAdapter townAdapter;
    private ListView villageList;
    /**
     * Filled by each non-empty village response for the town currently selected.
     */
    private List<RegionEntity> villageLists;
    private VillageListAdapter villageAdapter;
    private EditText signingArea;
    private EditText signingRepresentative;
    private EditText representativeTel;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private TextView startTime;
    private TextView endTime;
    private RelativeLayout signingDateLayout;
    private TextView signingDate;
    private LinearLayout townVillage;
    private GridForScroll gridView;
    private ChoisePhotoGridAdapter adapter;
    private TextView glass;
    /**
     * Grid entries: server URLs or local picked paths, in display order, optionally followed by
     * the "camera_default" add tile.
     */
    private ArrayList<String> photoUrlList;
    /**
     * One ImageEntity per photo already on the server. Entry i matches entry i of photoUrlList,
     * and their img_id values are sent as contract_img.
     */
    private ArrayList<ImageEntity> photoIdList;
    /**
     * "1" for the start date, "2" for the end date; onClick sets it before showDate, whose title
     * and listener read it.
     */
    private String timeType;
    /**
     * Each date string holds either the server's text or picker text in year-month-day form
     * without zero padding; it is converted with DateFormatUtils.timestamp on submit.
     */
    private String endDateStr;
    private String startDateStr;
    private String signingDateStr;
    /**
     * Index in photoUrlList of the photo now being uploaded; also shown, plus one, in the failure
     * toast.
     */
    private int uploadImagePosi;
    /**
     * The selected town; set to the first town when towns load and replaced on each town click.
     * getVillageData and the village label read it.
     */
    private RegionEntity townInfo;
    /**
     * Reset to null on a town change, so isInputValid rejects the form until a village of that
     * town is picked.
     */
    private RegionEntity villageInfo;
    private String contractId;
    private ContractManagementEntity contractInfo;

    /**
     * Stores the activity in the base class field that every request, dialog and toast here uses.
     */
    public ContractUpdateFragment(Activity activity) {
        super();
        this.activity = activity;
    }

    public ContractUpdateFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null root means layout_ attributes on the layout's root are not
        // resolved against the container.
        return inflater.inflate(R.layout.contract_update_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: getValue must run before getInfoData sends contractId, and initView must
        // run before the requests, because their callbacks fill the adapters made there.
        setLeftBtnVisible();
        setRightBtnVisible();
        setRightBtnText("提交");
        getValue();
        setTitle("编辑合同");
        initView();
        setListener();
        // The town request runs with no progress dialog; the detail request shows a cancelable
        // one.
        getTownData(false);
        getInfoData(true, true);
    }

    private void getValue() {
        // Null when the extra is absent; it is then sent as the "id" parameter as is.
        contractId = activity.getIntent().getStringExtra("contract_id");
    }

    private void initView() {
        View view = getView();
        contractNumber = view.findViewById(R.id.contract_update_layout_contract_number);
        signingArea = view.findViewById(R.id.contract_update_layout_signing_area);
        signingRepresentative = view.findViewById(R.id.contract_update_layout_signing_representative);
        representativeTel = view.findViewById(R.id.contract_update_layout_representative_tel);
        startTimeLayout = view.findViewById(R.id.contract_update_layout_start_time_layout);
        endTimeLayout = view.findViewById(R.id.contract_update_layout_end_time_layout);
        startTime = view.findViewById(R.id.contract_update_layout_start_time);
        endTime = view.findViewById(R.id.contract_update_layout_end_time);
        signingDateLayout = view.findViewById(R.id.contract_update_layout_signing_date_layout);
        signingDate = view.findViewById(R.id.contract_update_layout_signing_date);
        glass = view.findViewById(R.id.contract_update_layout_glass);
        townVillage = view.findViewById(R.id.contract_update_layout_town_village);
        choiseLayout = view.findViewById(R.id.contract_update_layout_signing_unit_layout);
        choiseTxt = view.findViewById(R.id.contract_update_layout_signing_unit);
        townList = view.findViewById(R.id.contract_update_layout_town_list);
        townAdapter = new TownListAdapter(activity);
        townList.setAdapter(townAdapter);
        villageList = view.findViewById(R.id.contract_update_layout_village_list);
        villageAdapter = new VillageListAdapter(activity);
        villageList.setAdapter(villageAdapter);
        gridView = view.findViewById(R.id.contract_update_grid);
        adapter = new ChoisePhotoGridAdapter(activity);
        gridView.setAdapter(adapter);
        // Until the contract loads, the grid shows only the add tile.
        photoUrlList = new ArrayList<>();
        photoUrlList.add("camera_default");
        photoIdList = new ArrayList<>();
        adapter.setList(photoUrlList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the id and user credentials; GetInfoDataTask.onSuccess then stores the entity and
     * calls showValue.
     */
    private void getInfoData(boolean showProgress, boolean canCancel) {
        Map<String, String> map = new HashMap<>();
        map.put("id", contractId);
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        new GetInfoDataTask(activity
                , getResources().getString(R.string.please_wait_a_latter)
                , canCancel
                , showProgress).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/Contract/detail", map, Method.GET);
    }

    /**
     * Copies the loaded contract into the form. villageInfo gets only the id, which is enough for
     * isInputValid to pass without picking a village again. photoUrlList and photoIdList are rebuilt in
     * step, so entry i of one matches entry i of the other.
     */
    private void showValue() {
        contractNumber.setText(contractInfo.getContract_num());
        choiseTxt.setText(contractInfo.getSign_address());
        villageInfo = new RegionEntity();
        villageInfo.setId(contractInfo.getVillage_id());
        signingArea.setText(contractInfo.getSign_area());
        signingRepresentative.setText(contractInfo.getVillage_represent());
        representativeTel.setText(contractInfo.getRepresent_tel());
        startTime.setText(contractInfo.getBegin_time());
        startDateStr = contractInfo.getBegin_time();
        endTime.setText(contractInfo.getEnd_time());
        endDateStr = contractInfo.getEnd_time();
        signingDate.setText(contractInfo.getSign_time());
        signingDateStr = contractInfo.getSign_time();
        photoUrlList = new ArrayList<>();
        photoIdList = new ArrayList<>();
        if (contractInfo.getImages() != null) {
            for (ImageEntity image : contractInfo.getImages()) {
                photoUrlList.add(image.getUrl());
                photoIdList.add(image);
            }
        }
        // With six server images no add tile is appended, so the grid shows six photos and nothing
        // else.
        if (photoUrlList.size() < 6) {
            photoUrlList.add("camera_default");
        }
        adapter.setList(photoUrlList);
        adapter.notifyDataSetChanged();
    }

    private void setListener() {
        // Fragment-level listeners: onClick dispatches on the clicked view id, onItemClick on the
        // parent list id.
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
        super.onClick(v);
        switch (v.getId()) {
            case R.id.contract_update_layout_start_time_layout:
                timeType = "1";
                hideKeyboard(activity);
                showDate();
                break;
            case R.id.contract_update_layout_end_time_layout:
                timeType = "2";
                hideKeyboard(activity);
                showDate();
                break;
            case R.id.contract_update_layout_signing_date_layout:
                hideKeyboard(activity);
                showSigningDate();
                break;
            case R.id.contract_update_layout_glass:
                townVillage.setVisibility(View.GONE);
                glass.setVisibility(View.GONE);
                break;
            case R.id.contract_update_layout_signing_unit_layout:
                glass.setVisibility(View.VISIBLE);
                townVillage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.contract_update_grid:
                // The last grid tile opens the picker when it is the add tile. Tapping any other
                // tile, or a last tile that is a photo, removes that photo.
                if (position == parent.getCount() - 1) {
                    //点击点击添加的button 点击事件
                    if ("camera_default".equals(photoUrlList.get(position))) {
                        selectPhoto();
                    } else {
                        // With six real photos the grid has no add tile, so one is appended before
                        // removal. For example, six photos and a tap on index 2 give seven
                        // entries, then five photos plus the add tile.
                        if (photoUrlList.size() == 6) {
                            if (!"camera_default".equals(photoUrlList.get(5))) {
                                photoUrlList.add("camera_default");
                            }
                        }
                        // photoIdList is trimmed first at the same index so the two lists stay
                        // aligned. A picked photo past the end of photoIdList is removed from
                        // photoUrlList only.
                        if (photoIdList != null && position < photoIdList.size()) {
                            photoIdList.remove(position);
                        }
                        if (photoUrlList != null && position < photoUrlList.size()) {
                            photoUrlList.remove(position);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (photoUrlList.size() == 6) {
                        if (!"camera_default".equals(photoUrlList.get(5))) {
                            photoUrlList.add("camera_default");
                        }
                    }
                    if (photoIdList != null && position < photoIdList.size()) {
                        photoIdList.remove(position);
                    }
                    if (photoUrlList != null && position < photoUrlList.size()) {
                        photoUrlList.remove(position);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.contract_update_layout_town_list:
                // A town change drops the village choice, checks only this town, hides the village
                // list until the new villages arrive, and shows the town name alone in the label.
                townInfo = townLists.get((int) id);
                villageInfo = null;
                for (int i = 0; i < townLists.size(); i++) {
                    townLists.get(i).setCheck("0");
                }
                townLists.get((int) id).setCheck("1");
                townAdapter.setList(townLists);
                townAdapter.notifyDataSetChanged();
                villageList.setVisibility(View.GONE);
                choiseTxt.setText(townInfo.getName());
                getVillageData(false);
                break;
            case R.id.contract_update_layout_village_list:
                // Marks only this village as checked, shows "town - village" in the label, and
                // closes the panel.
                villageInfo = villageLists.get((int) id);
                for (int i = 0; i < villageLists.size(); i++) {
                    villageLists.get(i).setCheck("0");
                }
                villageLists.get((int) id).setCheck("1");
                villageAdapter.setList(villageLists);
                villageAdapter.notifyDataSetChanged();
                choiseTxt.setText(townInfo.getName() + " - " + villageInfo.getName());
                townVillage.setVisibility(View.GONE);
                glass.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void rightBtnOnclick() {
        super.rightBtnOnclick();
        // isInputValid returns true when every required field passes, so submit runs only then.
        if (isInputValid()) {
            editContract();
        }
    }

    public boolean isInputValid() {
        // Checks run in a fixed order, and the first failure shows its toast and returns false.
        // After loading, the signing unit passes because showValue gave villageInfo the server's
        // village id.
        if (StringUtils.isEmpty(choiseTxt.getText().toString().trim()) || villageInfo == null || StringUtils.isEmpty(villageInfo.getId())) {
            showToast("请选择签约单位", activity);
            return false;
        }
        // Each date needs both visible text and its backing string, since submit sends the string.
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
        if (StringUtils.isEmpty(contractNumber.getText().toString().trim())) {
            showToast("合同号不能为空", activity);
            return false;
        }
        if (StringUtils.isEmpty(signingArea.getText().toString().trim())) {
            showToast("签约面积不能为空", activity);
            return false;
        }
        try {
            // parseDouble ignores surrounding whitespace, so untrimmed text parses the same. Text
            // such as "12a" lands in the catch, and a value above 999999999 is refused.
            if (Double.parseDouble(signingArea.getText().toString()) > 999999999) {
                showToast("签约面积超过上限", activity);
                return false;
            }
        } catch (NumberFormatException e) {
            showToast("请输入签约面积", activity);
            return false;
        }
        return true;
    }

    private void editContract() {
        Map<String, String> map = new HashMap<>();
        map.put("id", contractId);
        map.put("user_id", getUser(activity).getUser_id());
        // signingDateStr holds date text, either from the server or from the picker's
        // year-month-day form. It is turned into a timestamp before sending.
        map.put("sign_time", "" + DateFormatUtils.timestamp(signingDateStr));
        map.put("begin_time", "" + DateFormatUtils.timestamp(startDateStr));
        map.put("end_time", "" + DateFormatUtils.timestamp(endDateStr));
        map.put("village_id", villageInfo.getId());
        map.put("sign_area", signingArea.getText().toString().trim());
        map.put("village_represent", signingRepresentative.getText().toString().trim());
        map.put("represent_tel", representativeTel.getText().toString().trim());
        String ids = "";
        // Ids are joined with trailing commas and the last character is cut. Ids 7 and 9 give
        // "7,9," and then "7,9"; with no images "," is cut to an empty value.
        if (photoIdList != null && photoIdList.size() >= 1) {
            for (ImageEntity image : photoIdList) {
                ids = ids + image.getImg_id() + ",";
            }
        } else
            ids += ",";
        ids = ids.substring(0, ids.length() - 1);
        map.put("contract_img", ids);
        map.put("contract_num", contractNumber.getText().toString().trim());
        map.put("user_token", getUser(activity).getUser_token());
        // Submitted as PUT with a cancelable progress dialog; ContractTask handles the reply.
        new ContractTask(activity
                , getResources().getString(R.string.please_wait_a_latter)
                , true
                , true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/Contract/edit", map, Method.PUT);
    }

    /**
     * Opens on today. A future pick is replaced by today and a toast is shown. Picking today
     * passes, because pickedCal keeps the clock time read just before cal, so cal is not earlier.
     */
    private void showSigningDate() {
        // The dialog opens on today; Calendar months are zero-based, so the strings below add one.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);// 年
        int month = calendar.get(Calendar.MONTH);// 月
        int day = calendar.get(Calendar.DAY_OF_MONTH);// 日
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // pickedCal starts from the current instant, and only year, month and day are
                // replaced, so it keeps the current time of day.
                Calendar pickedCal = Calendar.getInstance();
                pickedCal.set(Calendar.YEAR, year);
                pickedCal.set(Calendar.MONTH, month);
                pickedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                Date date = new Date(System.currentTimeMillis());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                String dateString = pickedCal.get(Calendar.YEAR) + "-" + (pickedCal.get(Calendar.MONTH) + 1) + "-" + pickedCal.get(Calendar.DAY_OF_MONTH);
                // Calendar.compareTo yields -1, 0 or 1. Here -1 means now is before the picked
                // moment, that is, a later day was picked.
                if (cal.compareTo(pickedCal) == -1) {
                    showToast("时间选择错误", activity);
                    dateString = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                }

                // The chosen or corrected text is kept both in the field and in the label that
                // isInputValid checks.
                signingDateStr = dateString;
                signingDate.setText(signingDateStr);
            }

        }, year, month, day);
        datePickerDialog.setTitle("请选择签约日期");
        datePickerDialog.show();
    }

    private void showDate() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);// 年
        int month = calendar.get(Calendar.MONTH);// 月
        int day = calendar.get(Calendar.DAY_OF_MONTH);// 日
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            // The dialog opens on today whichever date is being set.
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                Calendar pickedCal = Calendar.getInstance();
                pickedCal.set(Calendar.YEAR, year);
                pickedCal.set(Calendar.MONTH, month);
                pickedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String pickedDateStr = year + "-" + (month + 1) + "-" + dayOfMonth;
                Date date = new Date(System.currentTimeMillis());
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(date);
                String dateString = year + "-" + (month + 1) + "-" + dayOfMonth;
                // The pick is stored first so the comparison below sees the new start or end
                // against the other stored value.
                if ("1".equals(timeType)) {
                    startDateStr = pickedDateStr;
                } else if ("2".equals(timeType)) {
                    endDateStr = pickedDateStr;
                }

                // An empty date string leaves its calendar at the current instant. Otherwise the
                // text is parsed through DateFormatUtils.parseDateToLong.
                Calendar startCal = Calendar.getInstance();
                if (!StringUtils.isEmpty(startDateStr)) {
                    Date begin = new Date(DateFormatUtils.parseDateToLong(startDateStr));
                    startCal.setTime(begin);
                }

                Calendar endCal = Calendar.getInstance();
                if (!StringUtils.isEmpty(endDateStr)) {
                    Date end = new Date(DateFormatUtils.parseDateToLong(endDateStr));
                    endCal.setTime(end);
                }
                // A start after the end is clamped to the end date, rebuilt from endCal. For
                // example, with end "Y-5-10" a start pick of "Y-6-1" becomes "Y-5-10". The toast
                // is skipped when the picked text equals the end text.
                if ("1".equals(timeType)) {
                    if (!StringUtils.isEmpty(startDateStr) && !StringUtils.isEmpty(endDateStr)) {
                        if (startCal.compareTo(endCal) == 1) {
                            if (!endDateStr.equals(pickedDateStr))
                                showToast("开始时间不可大于结束时间，请重新选择", activity);
                            dateString = endCal.get(Calendar.YEAR) + "-" + (endCal.get(Calendar.MONTH) + 1) + "-" + endCal.get(Calendar.DAY_OF_MONTH);
                        }
                    }
                    startDateStr = dateString;
                    startTime.setText(startDateStr);
                } else if ("2".equals(timeType)) {
                    // An end before the start is clamped to the start date in the same way, with
                    // the toast skipped when the pick equals the start text.
                    if (!StringUtils.isEmpty(startDateStr) && !StringUtils.isEmpty(endDateStr)) {
                        if (startCal.compareTo(endCal) == 1) {
                            if (!startDateStr.equals(pickedDateStr))
                                showToast("结束时间不可小于开始时间，请重新选择", activity);
                            dateString = startCal.get(Calendar.YEAR) + "-" + (startCal.get(Calendar.MONTH) + 1) + "-" + startCal.get(Calendar.DAY_OF_MONTH);
                        }
                    }
                    endDateStr = dateString;
                    endTime.setText(endDateStr);
                }
            }

        }, year, month, day);
        // timeType was set by onClick before this call, so the title matches the field being
        // edited.
        if ("1".equals(timeType)) {
            datePickerDialog.setTitle("请选择开始时间");
        } else if ("2".equals(timeType)) {
            datePickerDialog.setTitle("请选择结束时间");
        }
        datePickerDialog.show();
    }

    /**
     * The result selects the first town by default; progress display follows the argument, and the
     * request is always cancelable.
     */
    private void getTownData(boolean showProgress) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        new GetTownDataTask(activity
                , getResources().getString(R.string.please_wait_a_latter)
                , true
                , showProgress).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/City/town", map, Method.GET);
    }

    /**
     * townInfo must be set before this runs; both the town load and a town click set it.
     */
    private void getVillageData(boolean showProgress) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getUser(activity).getUser_id());
        map.put("user_token", getUser(activity).getUser_token());
        map.put("town", townInfo.getId());
        new GetVillageDataTask(activity
                , getResources().getString(R.string.please_wait_a_latter)
                , true
                , showProgress).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/City/village", map, Method.GET);
    }

    /**
     * max_num is six minus the real photos, with the placeholder excluded. Four photos plus the
     * add tile allow two more. REQUEST_PICK_PHOTO must match the check in onActivityResult.
     */
    @Override
    public void choisePhoto() {
        // mkdir creates a single directory level; imgDir is created before imageDir.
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
            maxCount = 6 - withoutPlaceholder(photoUrlList).size();
        } else {
            maxCount = 6;
        }
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        // Opens the picker with the camera shown, select_mode 1, and the remaining count as
        // max_num.
        intent.putExtra("is_show_camera", true);
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", maxCount);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Returns a new list, never null, and drops every entry that merely contains "camera_default".
     * The input list is left unchanged.
     */
    private ArrayList<String> withoutPlaceholder(ArrayList<String> list) {
        ArrayList<String> result = new ArrayList<>();
        if (list == null)
            return result;
        for (String path : list) {
            if (!path.contains("camera_default"))
                result.add(path);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            //获取选择器返回的数据
            ArrayList<String> photoList = data.getStringArrayListExtra("picker_result");
            if (photoUrlList != null) {
                // The add tile is removed before appending so new picks follow the existing
                // photos. Two photos plus the tile and three picks give five paths, then the tile
                // again because five is under six.
                photoUrlList = withoutPlaceholder(photoUrlList);
                //把新加的图片放到数据源中
                photoUrlList.addAll(photoList);
            }
            if (photoUrlList.size() < 6) {
                photoUrlList.add("camera_default");
            }
            //刷新适配器
            adapter.setList(photoUrlList);
            adapter.notifyDataSetChanged();
            // photoIdList holds one id for each photo already on the server (existing ones and
            // those uploaded by an earlier pick), so the first new pick sits at its size. Two
            // server photos followed by three new paths give uploadImagePosi 2. Uploads then run
            // one at a time from there.
            uploadImagePosi = photoIdList.size();
            // selectPhotoOk passes the path to the base fragment, which continues the chain
            // through compressOk and then uploadImageOk or uploadImageFailed.
            selectPhotoOk(photoUrlList.get(uploadImagePosi));
        }
    }

    @Override
    public void compressOk(String filePath) {
        super.compressOk(filePath);
        // Each compressed file is uploaded right away; the result arrives in uploadImageOk or
        // uploadImageFailed.
        submitImgTask(filePath);
    }

    @Override
    public void uploadImageOk(ImageEntity info) {
        super.uploadImageOk(info);
        // Appending here keeps photoIdList index-aligned with photoUrlList, because photos upload
        // in list order.
        photoIdList.add(info);
        uploadImagePosi++;
        // Stops once the index reaches the count of real photos. For example, with five photos,
        // index 5 ends the chain and shows the success toast.
        if (withoutPlaceholder(photoUrlList) != null && uploadImagePosi < withoutPlaceholder(photoUrlList).size()) {
            selectPhotoOk(photoUrlList.get(uploadImagePosi));
        } else {
            showToast("图片上传成功", activity);
        }
    }

    @Override
    public void uploadImageFailed(String msg) {
        // The chain stops here, so photos after the failed one are not uploaded. An index of 2 is
        // reported as the third image.
        showToast("第" + (uploadImagePosi + 1) + "张图片上传失败", activity);
    }

    /**
     * 获取信息task
     */
    private class GetInfoDataTask extends VolleyTask<ContractManagementEntity> {

        public GetInfoDataTask(Activity activity, String msg, boolean canCancel, boolean showProgress) {
            super(activity, msg, canCancel, showProgress);
        }

        @Override
        public ContractManagementEntity parJson(JSONObject object) {
            try {
                // fastjson maps the "data" text onto the entity. A missing key sets volleyError
                // and returns null, and onSuccess then returns early.
                return JSON.parseObject(object.getString("data"), ContractManagementEntity.class);
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(ContractManagementEntity response) {
            if (volleyError != null) {
                return;
            }
            if (response != null) {
                // Filling the form happens only here, after the detail arrives.
                contractInfo = response;
                showValue();
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            // Logs the error and shows its message.
            error.printStackTrace();
            showToast(error.getMessage(), activity);
        }
    }

    /**
     * 编辑合同Task
     */
    private class ContractTask extends VolleyTask<String> {

        public ContractTask(Activity activity, String msg, boolean canCancel, boolean showProgress) {
            super(activity, msg, canCancel, showProgress);
        }

        @Override
        public String parJson(JSONObject object) {
            try {
                // The server's "info" text is shown as the success toast.
                return object.getString("info");
            } catch (JSONException e) {
                e.printStackTrace();
                volleyError = new VolleyError("JSON解析错误");
            }
            return null;
        }

        @Override
        public void onSuccess(String response) {
            if (volleyError != null) {
                return;
            }
            if (response != null) {
                showToast(response, activity);
                // The broadcast lets other screens listening for "action.UpdateContract" refresh;
                // finishing then closes the editor.
                Intent intent = new Intent("action.UpdateContract");
                activity.sendBroadcast(intent);
                activity.finish();
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            showToast(error.getMessage(), activity);
        }
    }

    /**
     * 获取乡镇Task
     */
    private class GetTownDataTask extends VolleyTask<List<RegionEntity>> {

        public GetTownDataTask(Activity activity, String msg, boolean canCancel, boolean showProgress) {
            super(activity, msg, canCancel, showProgress);
        }

        @Override
        public List<RegionEntity> parJson(JSONObject object) {
            // Items parsed before a JSONException are kept, so a bad response can yield a partial
            // or empty list and never null.
            List<RegionEntity> regionEntityList = new ArrayList<RegionEntity>();
            try {
                JSONArray jsonArray = object.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    RegionEntity regionEntity = new RegionEntity();
                    regionEntity.setId(json.getString("id"));
                    regionEntity.setName(json.getString("name"));
                    regionEntityList.add(regionEntity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return regionEntityList;
        }

        @Override
        public void onSuccess(List<RegionEntity> response) {
            if (volleyError != null) {
                return;
            }
            if (response == null) {
                return;
            }
            // The village list stays hidden until a town click loads villages.
            villageList.setVisibility(View.GONE);
            // An empty list leaves townLists and townInfo unchanged. Otherwise the first town
            // becomes the default choice and is checked.
            if (response != null && response.size() > 0) {
                townLists = response;
                townInfo = townLists.get(0);
                townLists.get(0).setCheck("1");
                townAdapter.setList(townLists);
                townAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            showToast(error.getMessage(), activity);
        }
    }

    /**
     * 获取村Task
     */
    private class GetVillageDataTask extends VolleyTask<List<RegionEntity>> {

        public GetVillageDataTask(Activity activity, String msg, boolean canCancel, boolean showProgress) {
            super(activity, msg, canCancel, showProgress);
        }

        @Override
        public List<RegionEntity> parJson(JSONObject object) {
            // Parsed the same way as the towns: errors are logged, and the items read so far are
            // returned.
            List<RegionEntity> regionEntityList = new ArrayList<RegionEntity>();
            try {
                JSONArray jsonArray = object.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    RegionEntity regionEntity = new RegionEntity();
                    regionEntity.setId(json.getString("id"));
                    regionEntity.setName(json.getString("name"));
                    regionEntityList.add(regionEntity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return regionEntityList;
        }

        @Override
        public void onSuccess(List<RegionEntity> response) {
            if (volleyError != null) {
                return;
            }
            if (response == null) {
                return;
            }
            // An empty response keeps the previous villageLists, and the list stays hidden after
            // the town click.
            if (response != null && response.size() > 0) {
                villageLists = response;
                villageAdapter.setList(villageLists);
                villageAdapter.notifyDataSetChanged();
                villageList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailed(VolleyError error) {
            // Shows the error message; the village list stays as it was.
            showToast(error.getMessage(), activity);
        }
    }
}
