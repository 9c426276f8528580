/*
 * Shows each RegionEntity's name in a recycled row. The text colour and the background colour each
 * switch between two colour resources, depending on whether the entity is marked as chosen.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.RegionEntity;
import com.draroren.nongfutong.utils.ViewHolder;

/**
 * Rows of the town picker (and of the village and group pickers): the name, highlighted when it is the chosen one (check "1").
 */
public class TownListAdapter extends BasicAdapter<RegionEntity> {

	public TownListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_town_list, parent, false);
		}
		TextView name = ViewHolder.get(convertView, R.id.item_town_list_name);

		RegionEntity entity = list.get(position);
		name.setText(entity.getName());
		// Only the exact string "1" counts as chosen; null, "0" or any other value gets the normal
		// colours. Both colours are set on every bind, so a reused row never keeps the highlight
		// of its previous item.
		boolean checked = "1".equals(entity.getCheck());
		name.setTextColor(mContext.getResources().getColor(
				checked ? R.color.model_region_checked_txt : R.color.model_region_txt));
		convertView.setBackgroundColor(mContext.getResources().getColor(
				checked ? R.color.model_region_checked_bg : R.color.model_region_bg));
		return convertView;
	}
}
