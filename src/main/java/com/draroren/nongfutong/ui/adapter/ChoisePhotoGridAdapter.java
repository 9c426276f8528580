/*
 * An adapter over path strings in which one sentinel value marks the add cell. getView checks each
 * entry against it and switches the image source and the two overlays to match. Photos load
 * through GlideUtils from the path or url exactly as given.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.GlideUtils;
import com.draroren.nongfutong.utils.ViewHolder;

/**
 * Grid of chosen photos, given as local file paths or urls. The entry "camera_default" is drawn as
 * the add-photo cell; every other cell shows its photo with a delete mark (the caller removes the
 * photo when its cell is tapped).
 */
public class ChoisePhotoGridAdapter extends BasicAdapter<String> {

	/**
	 * Any entry equal to this text becomes the add cell, wherever it sits in the list.
	 */
	private static final String ADD_PHOTO = "camera_default";

	public ChoisePhotoGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_choise_photo_grid, parent, false);
		}
		ImageView photo = ViewHolder.get(convertView, R.id.item_choise_photo_grid_img);
		TextView delete = ViewHolder.get(convertView, R.id.item_choise_photo_grid_delete);
		TextView add = ViewHolder.get(convertView, R.id.item_choise_photo_grid_add);

		String path = list.get(position);
		if (ADD_PHOTO.equals(path)) {
			photo.setImageResource(R.mipmap.list_img_default);
			// Both overlays are set in each branch because a recycled cell may have shown the
			// other kind. For example, an add cell reused for a photo must show the delete mark
			// and hide the add label again.
			delete.setVisibility(View.GONE);
			add.setVisibility(View.VISIBLE);
		} else {
			GlideUtils.loadImage(mContext, path, photo);
			delete.setVisibility(View.VISIBLE);
			add.setVisibility(View.GONE);
		}
		return convertView;
	}
}
