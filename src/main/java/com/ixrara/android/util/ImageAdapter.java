/*
 * Builds list rows through SimpleAdapter's column-to-view binding and optionally gives each row
 * the same background drawable.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 图标加名称的列表适配器; 图标为资源ID
 */
public class ImageAdapter extends SimpleAdapter {
	private final int itemBackground;

	/**
	 * @param itemBackground 每项的背景资源ID, 0为不设背景
	 */
	public ImageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int itemBackground) {
		super(context, data, resource, from, to);
		this.itemBackground = itemBackground;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The background is set again on each call, including for recycled views, so every row
		// shows it.
		View view = super.getView(position, convertView, parent);
		if (itemBackground != 0) {
			view.setBackgroundResource(itemBackground);
		}
		return view;
	}
}
