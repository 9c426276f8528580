/*
 * Queries MediaStore for image paths, newest first, shows them in a grid and hands the chosen
 * paths back through setResult. Single mode returns on the first tap; multi mode toggles paths in
 * selectList up to maxNum and returns them on commit. photoList feeds the grid and selectList
 * decides each cell's mask and check, so notifyDataSetChanged must follow any change to either.
 */
package com.draroren.nongfutong.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.GlideUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片
 * 传入：select_mode（0 单选，1 多选）、max_num（多选时最多张数）
 * 返回：picker_result，所选图片的文件路径列表
 */
public class PhotoPickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final int MODE_SINGLE = 0;
	private static final int MODE_MULTI = 1;
	/**
	 * Used when the caller passes no max_num. A caller value of 0 or less refuses every pick in
	 * multi mode, because size() >= maxNum is already true.
	 */
	private static final int DEFAULT_MAX_NUM = 9;

	private int selectMode;
	private int maxNum;
	private List<String> photoList = new ArrayList<>();
	/**
	 * Paths are kept in tap order and passed as they are to putStringArrayListExtra, which needs
	 * an ArrayList.
	 */
	private ArrayList<String> selectList = new ArrayList<>();

	private TextView backBtn, emptyView;
	private Button commitBtn;
	private GridView gridView;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_picker_layout);
		// A missing extra means multi mode. Any value other than 0 behaves as multi mode on tap,
		// but only 1 shows the commit button and the checkboxes.
		selectMode = getIntent().getIntExtra("select_mode", MODE_MULTI);
		maxNum = getIntent().getIntExtra("max_num", DEFAULT_MAX_NUM);
		initView();
		loadPhotos();
	}

	private void initView() {
		backBtn = (TextView) findViewById(R.id.photo_picker_back);
		commitBtn = (Button) findViewById(R.id.photo_picker_commit);
		gridView = (GridView) findViewById(R.id.photo_picker_grid);
		emptyView = (TextView) findViewById(R.id.photo_picker_empty);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		backBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		if (selectMode == MODE_MULTI) {
			commitBtn.setVisibility(View.VISIBLE);
		}
		updateCommitBtn();
	}

	/**
	 * 读取相册中的图片，最新的在前
	 */
	private void loadPhotos() {
		photoList.clear();
		Cursor cursor = null;
		try {
			// Only the DATA column is read, so cursor index 0 is the file path, and DATE_ADDED
			// DESC puts the newest image first.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA}, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Rows with a null path or a file that no longer exists are skipped, so every
					// cell points at an existing file.
					if (path != null && new File(path).exists()) {
						photoList.add(path);
					}
				}
			}
		} catch (SecurityException e) {
			// 没有读取存储的权限，按没有图片处理
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(photoList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = photoList.get(position);
		if (selectMode == MODE_SINGLE) {
			ArrayList<String> result = new ArrayList<>();
			result.add(path);
			returnResult(result);
			return;
		}
		// A second tap on a picked path removes it even when the cap is reached, so the user can
		// always swap a photo.
		if (selectList.contains(path)) {
			selectList.remove(path);
		} else if (selectList.size() >= maxNum) {
			Toast.makeText(this, getString(R.string.photo_picker_max_tip, maxNum), Toast.LENGTH_SHORT).show();
			return;
		} else {
			selectList.add(path);
		}
		adapter.notifyDataSetChanged();
		updateCommitBtn();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.photo_picker_back:
				finish();
				break;
			case R.id.photo_picker_commit:
				if (!selectList.isEmpty()) {
					returnResult(selectList);
				}
				break;
		}
	}

	private void updateCommitBtn() {
		if (selectList.isEmpty()) {
			commitBtn.setText(R.string.photo_picker_done);
			commitBtn.setEnabled(false);
		} else {
			// The label shows the picked count against the cap, for example 3 and 9 formatted into
			// photo_picker_done_count.
			commitBtn.setText(getString(R.string.photo_picker_done_count, selectList.size(), maxNum));
			commitBtn.setEnabled(true);
		}
	}

	private void returnResult(ArrayList<String> result) {
		Intent data = new Intent();
		// Callers read the paths under picker_result, and finish follows at once.
		data.putStringArrayListExtra("picker_result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new view stores its holder as its tag and a recycled view reuses that holder, so
			// the view lookups run once per view.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoPickerActivity.this).inflate(R.layout.photo_picker_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.photo_picker_item_image);
				holder.mask = convertView.findViewById(R.id.photo_picker_item_mask);
				holder.check = (CheckBox) convertView.findViewById(R.id.photo_picker_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = photoList.get(position);
			GlideUtils.loadImage(PhotoPickerActivity.this, path, holder.image);
			boolean selected = selectList.contains(path);
			holder.mask.setVisibility(selected ? View.VISIBLE : View.GONE);
			holder.check.setChecked(selected);
			// The checkbox visibility is set on every bind because a recycled view keeps whatever
			// the last row set.
			holder.check.setVisibility(selectMode == MODE_MULTI ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView image;
		View mask;
		CheckBox check;
	}
}
