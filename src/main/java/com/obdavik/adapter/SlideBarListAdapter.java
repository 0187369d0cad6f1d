package com.obdavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavik.R;
import com.obdavik.objectitem.SlideBarItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: icon and title; the flagged (invite code) row is highlighted as in OZSettings.
 */
public class SlideBarListAdapter extends BaseAdapter {
	Context context;
	/**
	 * The wildcard lets a list of ShareItem be passed. The adapter only reads it.
	 */
	ArrayList<? extends SlideBarItem> items;

	public SlideBarListAdapter(Context context, ArrayList<? extends SlideBarItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		SlideBarItem item = items.get(position);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView title = (TextView) row.findViewById(R.id.title);
		// getIcon must be a drawable resource id.
		icon.setImageResource(item.getIcon());
		title.setText(item.getTitle());
		// Colours are set on every call so a recycled row does not keep the highlight
		if (item.getFlag()) {
			row.setBackgroundColor(Color.parseColor("#57ACCF"));
			title.setTextColor(Color.WHITE);
		} else {
			row.setBackgroundColor(Color.WHITE);
			title.setTextColor(Color.BLACK);
		}
		return row;
	}
}
