package com.obdavik.objectitem;

/**
 * A category button of the lists' category bar. position is the button's adapter position,
 * written by the click handlers so the selection can be cleared later.
 */
public class ButtonItem {
	/**
	 * Buttons are compared by id, not identity, to tell whether a tap hit the selected one.
	 */
	public int id;
	public int position;
	/**
	 * Changing it does not redraw the bar; the adapter must be notified.
	 */
	private boolean isSelected;

	public ButtonItem(int id, boolean selected) {
		this.id = id;
		this.isSelected = selected;
	}

	public int getId() {
		return id;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean selected) {
		this.isSelected = selected;
	}
}
