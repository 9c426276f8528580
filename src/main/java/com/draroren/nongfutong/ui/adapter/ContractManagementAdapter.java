/*
 * Turns each ContractManagementEntity into one list row of labelled text fields. Row views are
 * reused, and their children are looked up through ViewHolder. Only the representative and the
 * phone go through the placeholder check; every other field is joined to its label as it comes.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.utils.StringUtils;
import com.draroren.nongfutong.utils.ViewHolder;

/**
 * Rows of the contract list: signing unit, area, village representative and phone, land period
 * and signing date. An empty representative or phone shows "未填写".
 */
public class ContractManagementAdapter extends BasicAdapter<ContractManagementEntity> {

	public ContractManagementAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contract_management, parent, false);
		}
		TextView signAddress = ViewHolder.get(convertView, R.id.item_contract_management_sign_address);
		TextView signArea = ViewHolder.get(convertView, R.id.item_contract_management_sign_area);
		TextView represent = ViewHolder.get(convertView, R.id.item_contract_management_village_represent);
		TextView representTel = ViewHolder.get(convertView, R.id.item_contract_management_represent_tel);
		TextView landDate = ViewHolder.get(convertView, R.id.item_contract_management_land_date);
		TextView signTime = ViewHolder.get(convertView, R.id.item_contract_management_sign_time);

		ContractManagementEntity entity = list.get(position);
		signAddress.setText(entity.getSign_address());
		signArea.setText("签约面积：" + entity.getSign_area());
		represent.setText("村代表：" + orNotFilled(entity.getVillage_represent()));
		representTel.setText("联系电话：" + orNotFilled(entity.getRepresent_tel()));
		// The period is the begin value and the end value joined by "~". For example, begin A and
		// end B give "流转期限：A~B".
		landDate.setText("流转期限：" + entity.getBegin_time() + "~" + entity.getEnd_time());
		signTime.setText("签约日期：" + entity.getSign_time());
		return convertView;
	}

	/**
	 * StringUtils.isEmpty decides what counts as missing. Any value it accepts is shown exactly as
	 * given.
	 */
	private String orNotFilled(String value) {
		return StringUtils.isEmpty(value) ? "未填写" : value;
	}
}
