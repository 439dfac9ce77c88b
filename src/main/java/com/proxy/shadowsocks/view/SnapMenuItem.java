package com.proxy.shadowsocks.view;

/**
 * Menu entry holding an icon resource id and its text, or a divider.
 */
public class SnapMenuItem {
	private int iconResId;
	private String itemTextId;
	private boolean isDivider = false;
    private boolean isShowTip = false;
	public SnapMenuItem(int iconResId, String itemTextId) {
		this.iconResId = iconResId;
		this.itemTextId = itemTextId;
	}

	/**
	 * In the divider form, iconResId stays 0 and itemTextId stays null.
	 */
	public SnapMenuItem() {
		this.isDivider = true;
	}

	public int getIconResId() {
		return iconResId;
	}
	
	public String getItemTextId() {
		return itemTextId;
	}
	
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
		return itemTextId != null ? itemTextId.equals(that.itemTextId) : that.itemTextId == null;
	}

	@Override
	public int hashCode() {
		int result = iconResId;
		result = 31 * result + (itemTextId != null ? itemTextId.hashCode() : 0);
		result = 31 * result + (isDivider ? 1 : 0);
		return result;
	}
}
