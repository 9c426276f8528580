/*
 * Binds each ImageEntity in the adapter's list to a recycled row and hands the entity's url to
 * GlideUtils, which loads it into the row's image view.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ImageEntity;
import com.draroren.nongfutong.utils.GlideUtils;
import com.draroren.nongfutong.utils.ViewHolder;

/**
 * Thumbnails of a contract's photos, loaded from their urls.
 */
public class ContractInfoPhotoAdapter extends BasicAdapter<ImageEntity> {

	public ContractInfoPhotoAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is no old one to recycle. A reused row keeps its view
		// and only gets a new image request.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contract_info_photo, parent, false);
		}
		ImageView photo = ViewHolder.get(convertView, R.id.item_contract_info_photo_img);
		GlideUtils.loadImage(mContext, list.get(position).getUrl(), photo);
		return convertView;
	}
}
