/*
 * An adapter over BankCardEntity rows. getView inflates item_card_management only for a fresh row
 * and fills four text views, found through ViewHolder.get, from the list that BasicAdapter holds.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.BankCardEntity;
import com.draroren.nongfutong.utils.StringUtils;
import com.draroren.nongfutong.utils.ViewHolder;

/**
 * Rows of the bank card list: bank, holder, card number and the user's own tab for the card.
 */
public class CardManagementAdapter extends BasicAdapter<BankCardEntity> {

	public CardManagementAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_card_management, parent, false);
		}
		TextView bankName = ViewHolder.get(convertView, R.id.item_card_management_bank_name);
		TextView realname = ViewHolder.get(convertView, R.id.item_card_management_realname);
		TextView cardNum = ViewHolder.get(convertView, R.id.item_card_management_card_num);
		TextView tab = ViewHolder.get(convertView, R.id.item_card_management_tab);

		// list.get needs a non-null list, but a null list makes getCount return 0, so getView is
		// not asked for any row.
		BankCardEntity entity = list.get(position);
		bankName.setText(entity.getBank_name());
		realname.setText(entity.getRealname());
		cardNum.setText(entity.getBank_card_num());
		// Visibility is set in both branches because a recycled row may still show the previous
		// card's tab. For example, a row that last showed a labelled card must hide the label for
		// a card whose tab is empty or null.
		if (StringUtils.isEmpty(entity.getTab())) {
			tab.setVisibility(View.GONE);
		} else {
			tab.setVisibility(View.VISIBLE);
			tab.setText(entity.getTab());
		}
		return convertView;
	}
}
