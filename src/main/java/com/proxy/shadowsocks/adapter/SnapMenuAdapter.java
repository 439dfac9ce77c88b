/*
 * Binds a list of SnapMenuItem to a menu list that has two row layouts: plain dividers and entries
 * with an icon and text. setData must be given a list before the view calls getCount. Entry rows
 * keep their child views in a tagged holder, while dividers hold no data and are returned just as
 * inflated.
 */
package com.proxy.shadowsocks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.view.SnapMenuItem;

import java.util.ArrayList;

public class SnapMenuAdapter extends BaseAdapter {

	private Context context = null;
	private ArrayList<SnapMenuItem> items = null;
	
	public SnapMenuAdapter(Context c){
		context = c;
	}
	
	/**
	 * Stores the caller's list without copying it.
	 */
	public void setData(ArrayList<SnapMenuItem> allItems){
		items = allItems;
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
		return position;
	}

	// Dividers and entries are two view types, so a recycled view comes back only for its own kind.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for a divider and 0 for an entry. Both values stay below the count of 2 given
		// above.
		return items.get(position).isDivider() ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup group) {
		SnapMenuItem item = items.get(position);
		
		ViewHolder vh = null;
		if (contentView == null) {
			
			// Divider views are returned without a holder tag. One comes back as contentView only
			// for a divider, so vh is null and the binding below is skipped.
			if(item.isDivider()) {
				// Passes the parent with attach set to false, so the layout params come from the
				// group and the list view adds the row itself.
				contentView = LayoutInflater.from(context).inflate(R.layout.snap_navigation_menu_divider, group, false);
				return contentView;
			} else {
				contentView = LayoutInflater.from(context).inflate(R.layout.snap_navigation_menu_item, group, false);
				vh = new ViewHolder();
				vh.menuIcon = (ImageView) contentView.findViewById(R.id.snap_navigation_menu_item_icon);
				vh.menuText = (TextView) contentView.findViewById(R.id.snap_navigation_menu_item_text);
				vh.menuAdIcon = (ImageView) contentView.findViewById(R.id.snap_navigation_menu_item_ad);

				contentView.setTag(vh);
			}
		} else {
			vh = (ViewHolder) contentView.getTag();
		}

		if (!item.isDivider() && null != vh) {
			int iconId = item.getIconResId();
			// The null checks keep binding from failing on a layout that lacks these ids.
			if (null != vh.menuIcon) {
				vh.menuIcon.setImageResource(iconId);
			}
			
			if(null != vh.menuText) {
				vh.menuText.setText(item.getItemText());
			}
		}
		
		return contentView;
	}
	
	static class ViewHolder{
		ImageView menuIcon;
		TextView menuText;
		ImageView menuAdIcon;
	}

}
