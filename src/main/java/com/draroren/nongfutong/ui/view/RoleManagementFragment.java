/*
 * Shows the current user's role list. onActivityCreated sets up the pull-to-refresh XListView and
 * its adapter, then fetches the list with a GET carrying user_id and user_token. The reply's data
 * array becomes RoleManagementEntity objects for the adapter. The list is reloaded on
 * pull-to-refresh, on a matching activity result, and on an "action.UpdateCardInfo" broadcast.
 * That broadcast receiver is registered on the host activity and removed in onDestroy.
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

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.RoleManagementEntity;
import com.draroren.nongfutong.core.http.VolleyTask;
import com.draroren.nongfutong.ui.adapter.RoleManagementAdapter;
import com.draroren.nongfutong.ui.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleManagementFragment extends BaseFragment implements XListView.IXListViewListener {
	private RoleManagementAdapter roleManagementAdapter;
	private XListView roleManagementList;
	private int page = 1;
	private List<RoleManagementEntity> roles;
	public RoleManagementFragment(){
		super();
	}
	/**
	 * Stores the host activity; getUser, the adapter and receiver registration all need it.
	 */
	public RoleManagementFragment(Activity activity){
		this.activity=activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.role_management_layout, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle(R.string.role_management);
		this.setLeftBtnVisible();
		initView();
		setListener();
		getRolemanagement();
		// The receiver is registered after the first fetch is started; it stays registered until
		// onDestroy.
		initIntentFilter();

	}

	public void initView(){
		View view=this.getView();
		roleManagementList= (XListView) view.findViewById(R.id.role_management_list);
		roleManagementAdapter = new RoleManagementAdapter(activity);
		roleManagementList.setAdapter(roleManagementAdapter);
	}

	private void setListener() {
		// Pull-down refresh is on and pull-up load-more is off, so onRefresh is the list gesture
		// in normal use.
		roleManagementList.setPullRefreshEnable(true);
		roleManagementList.setPullLoadEnable(false);
		roleManagementList.setXListViewListener(this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when both the request code and the result code equal 2018.
		if (requestCode == 2018 && resultCode == 2018) {		//新增角色状态标记
			getRolemanagement();
		}
	}
	private void getRolemanagement() {
		Map<String, String> dataMap = new HashMap<String, String>();
		// Reads the stored user twice, for its id and its token.
		dataMap.put("user_id", this.getUser(activity).getUser_id());
		dataMap.put("user_token",this.getUser(activity).getUser_token());
		new GetRolegetRolemanagementTask(activity, getResources().getString(R.string.please_wait_a_latter), true, true).getJsonObjectRequest("https://api.example/nongfutong/index.php?s=/Jmobile/RoleManage/index", dataMap,
				Method.GET);
	}
	private class GetRolegetRolemanagementTask extends VolleyTask<List<RoleManagementEntity>> {
		public GetRolegetRolemanagementTask(Activity activity, String message, boolean cancelable, boolean isShow) {
			super(activity, message, cancelable, isShow);
		}

		@Override
		public List<RoleManagementEntity> parJson(JSONObject json) {
			// Every listed key except data_state must be present in every item. One missing key
			// discards the whole list, returns null and sets volleyError.
			List<RoleManagementEntity> list = null;
			try {
				list = new ArrayList<RoleManagementEntity>();

				JSONArray array = json.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					RoleManagementEntity role = new RoleManagementEntity();
					role.setTitle(item.getString("title"));
					role.setName(item.getString("name"));
					role.setHead_name(item.getString("head_name"));
					role.setTel(item.getString("tel"));
					role.setAddress(item.getString("address"));
					role.setType(item.getString("type"));
					// A null or absent data_state becomes "" rather than failing the item.
					role.setData_state(item.isNull("data_state")?"":item.getString("data_state"));
					list.add(role);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				volleyError = new VolleyError("JSON解析错误");
				list = null;
			}
			return list;
		}

		@Override
		public void onSuccess(List<RoleManagementEntity> result) {
			// Stops the refresh indicator before the error check, so it ends even when parsing
			// failed.
			completeLoad();
			if (volleyError != null)
				return;

			if (result != null) {
				roles = result;
				roleManagementAdapter.setList(roles);
			}
		}

		@Override
		public void onFailed(VolleyError error) {
			completeLoad();
			// On a network failure the adapter is given null, clearing the shown roles.
			roles = null;
			roleManagementAdapter.setList(roles);
			showToast(error.getMessage(), activity);
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		getRolemanagement();
	}

	@Override
	public void onLoadMore() {
		page++;
		getRolemanagement();
	}
	/**
	 * Stops both indicators, since either gesture may have started the request.
	 */
	private void completeLoad() {
		roleManagementList.stopLoadMore();
		roleManagementList.stopRefresh();
	}
	//广播机制
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action triggers a reload, matching the single action in the filter.
			if ("action.UpdateCardInfo".equals(intent.getAction())) {
				getRolemanagement();
			}
		}
	};

	private void initIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.UpdateCardInfo");
		activity.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy matches the registration made in initIntentFilter.
		activity.unregisterReceiver(mRefreshBroadcastReceiver);
		super.onDestroy();
	}
}
