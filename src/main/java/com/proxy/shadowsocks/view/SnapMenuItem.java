/*
 * Holds one menu entry, an icon and text pair or a divider, with value equality over those fields.
 */
package com.proxy.shadowsocks.view;

public class SnapMenuItem {
	private int iconResId;
	private String itemText;
	private boolean isDivider = false;
    private boolean isShowTip = false;
	public SnapMenuItem(int iconResId, String itemText) {
		this.iconResId = iconResId;
		this.itemText = itemText;
	}

	/**
	 * In the divider form, iconResId stays 0 and itemText stays null.
	 */
	public SnapMenuItem() {
		this.isDivider = true;
	}

	public int getIconResId() {
		return iconResId;
	}
	
	public String getItemText() {
		return itemText;
	}
	
	/**
	 * Changing the divider flag changes equals and hashCode, so an item should not be changed
	 * while stored in a hash-based collection.
	 */
	public void setDivider(boolean isDivider) {
		this.isDivider = isDivider;
	}
	
	public boolean isDivider() {
		return isDivider;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SnapMenuItem that = (SnapMenuItem) o;

		// Equality checks the fields that hashCode reads. Every divider equals every other divider.
		if (iconResId != that.iconResId) return false;
		if (isDivider != that.isDivider) return false;
		return itemText != null ? itemText.equals(that.itemText) : that.itemText == null;
	}

	@Override
	public int hashCode() {
		// Combines the three fields with the usual multiplier 31; a divider from the no-argument
		// constructor gives (0 * 31 + 0) * 31 + 1 = 1.
		int result = iconResId;
		result = 31 * result + (itemText != null ? itemText.hashCode() : 0);
		result = 31 * result + (isDivider ? 1 : 0);
		return result;
	}
}
