package com.obdavik.objectitem;

/**
 * A row of the "Share via" dialog (CustomList); flag marks the invite code row.
 */
public class ShareItem {
	private String title;
	private int icon;
	private boolean flag;

	public ShareItem(String title, int icon, boolean flag) {
		this.title = title;
		this.icon = icon;
		this.flag = flag;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public boolean getFlag() {
		return flag;
	}
}
