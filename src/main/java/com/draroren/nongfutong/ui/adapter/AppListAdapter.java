/*
 * An adapter over AppInfoEntity rows. It inflates item_app_list only when no recycled view is
 * given and finds the row's children through ViewHolder.get. setAppList replaces the list and
 * redraws.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.AppInfoEntity;
import com.draroren.nongfutong.utils.ViewHolder;

import java.util.List;

/**
 * Rows of the map-app chooser: the app's icon and name.
 */
public class AppListAdapter extends BasicAdapter<AppInfoEntity> {

	public AppListAdapter(Context context) {
		super(context);
	}

	/**
	 * Passing null shows an empty chooser, because getCount then returns 0.
	 */
	public void setAppList(List<AppInfoEntity> appList) {
		setList(appList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_app_list, parent, false);
		}
		ImageView icon = ViewHolder.get(convertView, R.id.item_app_list_icon);
		TextView name = ViewHolder.get(convertView, R.id.item_app_list_name);

		AppInfoEntity entity = list.get(position);
		// Both values are set on every bind, so a recycled row never keeps the previous app's icon
		// or name.
		icon.setImageDrawable(entity.getAppIcon());
		name.setText(entity.getAppName());
		return convertView;
	}
}
