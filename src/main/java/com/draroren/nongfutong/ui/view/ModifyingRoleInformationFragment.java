/*
 * Lets the user edit a role's name, contact person, phone and address, where the address is picked
 * from a town, village and group cascade. At start it fetches the role's current values and the
 * town list in parallel. Each town or village tap requests the next level's list, and the reply
 * refills that level's list. The picks are stored in the selection fields, which the save button
 * reads. Saving is refused until an address id is set, then the edits are sent and the host
 * activity is finished with a result and a broadcast.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ModifyingRoleInformationEntity;
import com.draroren.nongfutong.core.entity.RegionEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.adapter.GroupListAdapter;
import com.draroren.nongfutong.ui.adapter.TownListAdapter;
import com.draroren.nongfutong.ui.adapter.VillageListAdapter;
import com.draroren.nongfutong.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyingRoleInformationFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private TextView title;
	private EditText name;
	private EditText headName;
	private EditText tel;
	private TextView address;
	private LinearLayout townVillage;
	private TextView glass;
	private ListView townList;
	private ListView villageList;
	private ListView groupList;
	private TextView townVillageOk;
	private TownListAdapter townAdapter;
	private VillageListAdapter villageAdapter;
	private GroupListAdapter groupAdapter;

	private List<RegionEntity> townLists;// 镇列表数据
	private List<RegionEntity> villageLists;// 村列表数据
	private List<RegionEntity> groupLists;// 组列表数据

	private RegionEntity townInfo;// 选中的镇信息
	private RegionEntity villageInfo;// 选中的村信息
	private RegionEntity groupInfo;// 选中的组信息
	/**
	 * Id of the most specific region chosen so far: seeded from the loaded role, cleared by a town
	 * tap, then set to a village or group id; check() rejects it when empty.
	 */
	private String choiseAddressId;

	/**
	 * Role loaded from the server, held so showValue can fill the form from it.
	 */
	private ModifyingRoleInformationEntity entity;
	/**
	 * Role type read from the host intent and sent with both the load and the save request.
	 */
	private String type ;
	private String titleStr ;

	public ModifyingRoleInformationFragment() {
		super();
	}

	/**
	 * Stores the host activity, which later supplies the intent extras, the adapters' context, the
	 * user and the toasts.
	 */
	public ModifyingRoleInformationFragment(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent, so the layout's root layout parameters come only from its own
		// attributes.
		return inflater.inflate(R.layout.modifying_role_information_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shown until the role reply arrives, when showValue replaces the title with the server's
		// value.
		titleStr = activity.getIntent().getStringExtra("title");
		type = activity.getIntent().getStringExtra("type");
		setTitle("修改角色信息");
		setRightBtnVisible();
		setRightBtnText("保存");
		setLeftBtnVisible();
		// Must run after titleStr is read, since initView writes it into the title, and before the
		// requests, which touch the views it binds.
		initView();
		setListener();

		// Neither request waits for the other: the town list defaults to its first entry, while
		// the address shown comes from the role reply.
		getTownData(false);// 加载镇数据
		getModifyingRoleDislay();
	}

	private void initView() {
		View root = getView();
		title=(TextView)root.findViewById(R.id.modifying_role_information_role);
		name=(EditText)root.findViewById(R.id.modifying_role_information_company);
		headName=(EditText)root.findViewById(R.id.modifying_role_information_people);
		tel=(EditText)root.findViewById(R.id.modifying_role_information_phone);
		address=(TextView)root.findViewById(R.id.modifying_role_information_group);
		glass=(TextView)root.findViewById(R.id.modifying_role_information_layout_glass);
		townVillage=(LinearLayout)root.findViewById(R.id.modifying_role_information_layout_town_village);
		townVillageOk=(TextView)root.findViewById(R.id.modifying_role_information_layout_town_village_ok);
		townList=(ListView)root.findViewById(R.id.modifying_role_information_layout_town_list);
		townAdapter = new TownListAdapter(activity);
		townList.setAdapter(townAdapter);

		villageList=(ListView)root.findViewById(R.id.modifying_role_information_layout_village_list);
		villageAdapter = new VillageListAdapter(activity);
		villageList.setAdapter(villageAdapter);

		groupList=(ListView)root.findViewById(R.id.modifying_role_information_layout_group_list);
		groupAdapter = new GroupListAdapter(activity);
		groupList.setAdapter(groupAdapter);

		title.setText(titleStr);
	}

	private void setListener() {
		address.setOnClickListener(this);
		glass.setOnClickListener(this);
		townList.setOnItemClickListener(this);
		villageList.setOnItemClickListener(this);
		groupList.setOnItemClickListener(this);
	}

	private void showValue() {
		// Seeds the address id from the existing role so the form can be saved without opening the
		// picker.
		choiseAddressId = entity.getAddress_id();
		// 显示数据
		title.setText(entity.getTitle());
		name.setText(entity.getName());
		headName.setText(entity.getHead_name());
		tel.setText(entity.getTel());
		address.setText(entity.getAddress());
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// Tapping the dimmed backdrop closes the picker without changing any selection.
			case R.id.modifying_role_information_layout_glass:// 点击阴影
				townVillage.setVisibility(View.GONE);
				glass.setVisibility(View.GONE);
				break;
			// Tapping the address opens the town, village and group picker over a dimmed backdrop.
			case R.id.modifying_role_information_group:
				glass.setVisibility(View.VISIBLE);
				townVillage.setVisibility(View.VISIBLE);
				break;

		}
	}

	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		// Nothing is sent unless an address id is set.
		if (check()) {
			submitModifyingRole();
		}
	}

	public boolean check() {
		if (StringUtils.isEmpty(choiseAddressId)) {
			showToast("请选择地址", activity);
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 2018 that carries data is handled; others are
		// ignored.
		if (requestCode == 2018 && resultCode == Activity.RESULT_OK && null != data) {
			List<String> pathList = data.getStringArrayListExtra("picker_result");
			if (null == pathList || pathList.size() < 1) {
				return;
			}
			// 只取第一张图片
			selectPhotoOk(pathList.get(0));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.modifying_role_information_layout_town_list:
				// Clearing the id forces a village or group to be chosen before save is allowed
				// again.
				choiseAddressId="";
				// The row id is used as the index into townLists.
				townInfo = townLists.get((int) id);
				RegionEntity town;
				// Every town is unmarked and then the tapped one is marked, so only one row shows
				// as checked.
				for (int i = 0; i < townLists.size(); i++) {
					town = townLists.get(i);
					town.setCheck("0");
				}
				town = townLists.get((int) id);
				town.setCheck("1");

				townAdapter.setList(townLists);
				townAdapter.notifyDataSetChanged();
				// The old villages stay hidden until the new town's villages arrive.
				villageList.setVisibility(View.GONE);
				// The address shows only the town until a village is chosen.
				address.setText(townInfo.getName());
				getVillageData(false);
				break;

			case R.id.modifying_role_information_layout_village_list:
				villageInfo = villageLists.get((int) id);
				// A village alone is enough to save; a later group pick replaces this id.
				choiseAddressId=villageInfo.getId();

				RegionEntity village;
				for (int i = 0; i < villageLists.size(); i++) {
					village = villageLists.get(i);
					village.setCheck("0");
				}
				village = villageLists.get((int) id);
				village.setCheck("1");
				villageAdapter.setList(villageLists);
				villageAdapter.notifyDataSetChanged();
				// Shown as "town - village", e.g. "A - B".
				address.setText(townInfo.getName() + " - " + villageInfo.getName());
				townVillageOk.setVisibility(View.VISIBLE);
				getGroupData(false);
				break;
			case R.id.modifying_role_information_layout_group_list:
				groupInfo = groupLists.get((int) id);
				choiseAddressId=groupInfo.getId();

				RegionEntity group;
				for (int i = 0; i < groupLists.size(); i++) {
					group = groupLists.get(i);
					group.setCheck("0");
				}
				group = groupLists.get((int) id);
				group.setCheck("1");
				groupAdapter.setList(groupLists);
				groupAdapter.notifyDataSetChanged();
				// Shown as "town - village - group", e.g. "A - B - C"; townInfo and villageInfo
				// come from the earlier picks.
				address.setText(townInfo.getName() + " - " + villageInfo.getName() + " - " + groupInfo.getName());
				townVillageOk.setVisibility(View.VISIBLE);

				// Choosing a group completes the address, so the picker and backdrop close.
				townVillage.setVisibility(View.GONE);
				glass.setVisibility(View.GONE);
				break;


		}

	}

	/**
	 * 获取角色信息
	 */
	private void getModifyingRoleDislay() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("type", type);//角色类型  用户的type
		params.put("user_token", getUser(activity).getUser_token());

		GetModifyingRoleDislayTask task = new GetModifyingRoleDislayTask(activity, getResources()
				.getString(R.string.please_wait_a_latter), true, true);
		// Sent as a GET; the reply is handled by GetModifyingRoleDislayTask, which fills the form.
		task.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/RoleManage/edit_info", params, Method.GET);
	}

	/**
	 * 提交修改后的角色信息
	 */
	private void submitModifyingRole() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		params.put("type", type);//角色类型  用户的type
		params.put("name", name.getText().toString().trim());
		params.put("tel", tel.getText().toString().trim());
		params.put("head_name", headName.getText().toString().trim());
		// Always non-empty here, because rightBtnOnclick calls this only after check() passes.
		params.put("address_id", choiseAddressId);


		GetModifyingRoleTask task = new GetModifyingRoleTask(activity, getResources()
				.getString(R.string.please_wait_a_latter), true, true);
		// Sent as a PUT; on success GetModifyingRoleTask closes the screen.
		task.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/RoleManage/edit", params, Method.PUT);
	}

	/**
	 * 获取镇数据
	 */
	private void getTownData(boolean showDialog) {
		// The confirm control stays hidden until a village or group is picked.
		townVillageOk.setVisibility(View.GONE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());

		GetTownDataTask task = new GetTownDataTask(activity, getResources().getString(
				R.string.please_wait_a_latter), true, showDialog);
		task.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/City/town", params, Method.GET);
	}

	/**
	 * 获取村数据
	 */
	private void getVillageData(boolean showDialog) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		// townInfo is either the default first town or the tapped one, and it must be set before
		// this runs.
		params.put("town", townInfo.getId());

		GetVillageDataTask task = new GetVillageDataTask(activity, getResources()
				.getString(R.string.please_wait_a_latter), true, showDialog);
		task.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/City/village", params, Method.GET);
	}

	/**
	 * 获取组数据
	 */
	private void getGroupData(boolean showDialog) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUser(activity).getUser_id());
		params.put("user_token", getUser(activity).getUser_token());
		// villageInfo is set by the village tap just before this call.
		params.put("village", villageInfo.getId());

		GetGroupDataTask task = new GetGroupDataTask(activity, getResources().getString(
				R.string.please_wait_a_latter), true, showDialog);
		task.getJsonObjectRequest("https://server.example/nongfutong/index.php?s=/Jmobile/City/group", params, Method.GET);
	}
	// 获取角色数据
	private class GetModifyingRoleDislayTask extends VolleyTask<ModifyingRoleInformationEntity> {

		public GetModifyingRoleDislayTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public ModifyingRoleInformationEntity parJson(JSONObject jsonObject) {
			try {
				// Any missing key, including "data", ends parsing: volleyError is set and null is
				// returned, so onSuccess leaves the form unchanged.
				JSONObject data = jsonObject.getJSONObject("data");

				//信息体赋值
				ModifyingRoleInformationEntity role = new ModifyingRoleInformationEntity();
				role.setTitle(data.getString("title"));
				role.setName(data.getString("name"));
				role.setHead_name(data.getString("head_name"));
				role.setTel(data.getString("tel"));
				role.setAddress(data.getString("address"));
				role.setAddress_id(data.getString("address_id"));
				role.setType(data.getString("type"));

				return role;
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}

			return null;
		}

		@Override
		public void onSuccess(ModifyingRoleInformationEntity result) {
			// volleyError is set by parJson when the reply could not be parsed.
			if (volleyError != null) {
				return;
			}
			// 展示数据
			if (result != null) {
				entity = result;
				showValue();
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}
	// 修改角色请求
	private class GetModifyingRoleTask extends VolleyTask<String> {
		public GetModifyingRoleTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public String parJson(JSONObject jsonObject) {
			try {
				// Only whether "info" is present matters; its text is not shown.
				return jsonObject.getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
			}

			return null;
		}

		@Override
		public void onSuccess(String result) {
			if (volleyError != null) {
				return;
			}
			if (result != null) {
				// Result code 2018 and the "action.UpdateCardInfo" broadcast are set before finish
				// so the caller and any listeners see the update.
				Intent intent = new Intent("action.UpdateCardInfo");
				activity.setResult(2018, intent);
				activity.sendBroadcast(intent);
				activity.finish();
			}

		}

		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}
	private class GetTownDataTask extends VolleyTask<List<RegionEntity>> {
		public GetTownDataTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public List<RegionEntity> parJson(JSONObject jsonObject) {
			// Created outside the try, so a parse error partway through returns the entries read
			// so far instead of failing.
			List<RegionEntity> lists = new ArrayList<RegionEntity>();
			try {
				JSONArray data = jsonObject.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject itemobj = data.getJSONObject(i);

					RegionEntity region = new RegionEntity();
					region.setId(itemobj.getString("id"));
					region.setName(itemobj.getString("name"));
					lists.add(region);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return lists;
		}

		@Override
		public void onSuccess(List<RegionEntity> result) {
			if (volleyError != null) {
				return;
			}
			// 展示镇列表
			if (result != null) {
				// Lower levels are hidden, since any earlier village or group picks no longer
				// apply to the list being loaded.
				villageList.setVisibility(View.GONE);
				groupList.setVisibility(View.GONE);
				// An empty reply keeps the previous townLists and leaves townInfo unchanged.
				if (result != null && result.size() > 0) {
					townLists = result;
					// The first town is preselected and marked, so getVillageData has a town even
					// before any tap.
					townInfo = townLists.get(0);
					townLists.get(0).setCheck("1");
					townAdapter.setList(townLists);
					townAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * 获取数据错误
		 */
		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}

	private class GetVillageDataTask extends VolleyTask<List<RegionEntity>> {
		public GetVillageDataTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public List<RegionEntity> parJson(JSONObject jsonObject) {
			List<RegionEntity> lists = new ArrayList<RegionEntity>();
			try {
				JSONArray data = jsonObject.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject itemobj = data.getJSONObject(i);

					RegionEntity region = new RegionEntity();
					region.setId(itemobj.getString("id"));
					region.setName(itemobj.getString("name"));
					lists.add(region);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return lists;
		}

		@Override
		public void onSuccess(List<RegionEntity> result) {
			if (volleyError != null) {
				return;
			}
			// 展示村列表
			if (result != null) {
				// Groups from an earlier village are hidden until a village is chosen.
				groupList.setVisibility(View.GONE);
				if (result != null && result.size() > 0) {
					villageLists = result;
					villageAdapter.setList(villageLists);
					villageAdapter.notifyDataSetChanged();
					// The village list is shown only when the reply has at least one village.
					villageList.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * 获取数据错误
		 */
		@Override
		public void onFailed(VolleyError error) {
			showToast(error.getMessage(), activity);
		}
	}

	private class GetGroupDataTask extends VolleyTask<List<RegionEntity>> {
		public GetGroupDataTask(Activity activity, String message, boolean cancelable, boolean showDialog) {
			super(activity, message, cancelable, showDialog);
		}

		@Override
		public List<RegionEntity> parJson(JSONObject jsonObject) {
			List<RegionEntity> lists = new ArrayList<RegionEntity>();
			try {
				JSONArray data = jsonObject.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject itemobj = data.getJSONObject(i);

					RegionEntity region = new RegionEntity();
					region.setId(itemobj.getString("id"));
					region.setName(itemobj.getString("name"));
					lists.add(region);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return lists;
		}

		@Override
		public void onSuccess(List<RegionEntity> result) {
			if (volleyError != null) {
				return;
			}
			// 展示组列表
			if (result != null) {
				// An empty reply leaves the group list hidden.
				groupList.setVisibility(View.GONE);
				if (result != null && result.size() > 0) {
					groupLists = result;
					groupAdapter.setList(groupLists);
					groupAdapter.notifyDataSetChanged();
					groupList.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * 获取数据错误
		 */
		@Override
		public void onFailed(VolleyError error) {
			// Unlike the other tasks, a failure here shows no toast and just hides the group list.
			groupList.setVisibility(View.GONE);
		}
	}

}
