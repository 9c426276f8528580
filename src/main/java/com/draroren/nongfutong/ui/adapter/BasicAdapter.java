/*
 * Subclasses write only getView and read the protected list and inflater. The count and item
 * lookups here guard against a null list.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the list the rows are drawn from. setList keeps the list object
 * it is given, so later changes to that list show after notifyDataSetChanged. A null list shows no
 * rows. The item id is the row's position, so callers can index their own list with it.
 */
public abstract class BasicAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater inflater;
	protected List<T> list;

	public BasicAdapter(Context context) {
		this.mContext = context;
		// The inflater is built once from the given context and is used by subclasses for every
		// row.
		this.inflater = LayoutInflater.from(context);
	}

	public void setList(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return list;
	}

	public void clear() {
		// clear swaps in a new empty list instead of emptying the old one, so a list the caller
		// passed to setList keeps its items.
		this.list = new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
