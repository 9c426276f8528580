/*
 * Reuses TownListAdapter unchanged, so group rows share its layout, its highlight rule and its
 * RegionEntity list.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;

/**
 * Rows of the group picker: drawn as the town picker's rows.
 */
public class GroupListAdapter extends TownListAdapter {

	public GroupListAdapter(Context context) {
		super(context);
	}
}
