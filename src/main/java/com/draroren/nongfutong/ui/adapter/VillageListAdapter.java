/*
 * Reuses TownListAdapter unchanged, so village rows share its layout, its highlight rule and its
 * RegionEntity list.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;

/**
 * Rows of the village picker: drawn as the town picker's rows.
 */
public class VillageListAdapter extends TownListAdapter {

	public VillageListAdapter(Context context) {
		super(context);
	}
}
