package com.obdavik.adapter;

import android.content.Context;

import com.obdavik.objectitem.ShareItem;

import java.util.ArrayList;

/**
 * Rows of the "Share via" dialog, drawn as the drawer's rows: icon and title, the flagged
 * (invite code) row highlighted.
 */
public class CustomList extends SlideBarListAdapter {

	/**
	 * ShareItem is a SlideBarItem, so the parent's rows serve unchanged.
	 */
	public CustomList(Context context, ArrayList<ShareItem> items) {
		super(context, items);
	}
}
