package com.obdavik.objectitem;

/**
 * A row of the "Share via" dialog (CustomList): icon and title like a drawer row; flag marks the
 * invite code row.
 */
public class ShareItem extends SlideBarItem {

	/**
	 * Adds no state, so it draws exactly like a drawer row.
	 */
	public ShareItem(String title, int icon, boolean flag) {
		super(title, icon, flag);
	}
}
