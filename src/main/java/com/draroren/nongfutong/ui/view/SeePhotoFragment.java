/*
 * Shows a fixed photo-example screen: it inflates see_photo_layout, sets the title "照片示例" and
 * shows the back button. No data is loaded.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draroren.nongfutong.R;

public class SeePhotoFragment extends BaseFragment {
	public SeePhotoFragment(){
		super();
	}
	/**
	 * Stores the host activity in the inherited field for BaseFragment's title and button helpers.
	 */
	public SeePhotoFragment(Activity activity){
		this.activity=activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.see_photo_layout, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle("照片示例");
		this.setLeftBtnVisible();
		initView();
		setListener();
	}

	private void initView() {
		View view=this.getView();

	}
	private void setListener() {

	}

}
