/*
 * Fills an expandable FAQ list in which each title expands to exactly one answer text. setData
 * must run before the list asks for counts, because getGroupCount reads title.length and throws a
 * NullPointerException while title is still null. The title and summary arrays run in parallel, so
 * index i of each belongs to the same question. Group and child rows are reused through holder
 * objects kept in each view's tag. The group icon's background follows the expanded state.
 */
package com.proxy.shadowsocks.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.base.BaseApplication;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * Must stay the same length as summary, because getChild and getChildView index summary with
     * any group position below title.length.
     */
    private String[] title;
    private String[] summary;

    public ExpandableListViewAdapter() {
    }

    /**
     * Reads every string through the application singleton, so BaseApplication.onCreate must
     * already have run. Both arrays are rebuilt on each call. Titles 2 to 5 and summary 5 pass the
     * app name as their format argument.
     */
    public void setData() {
        title = new String[]{
                BaseApplication.getInstance().getString(R.string.faq_title_1),
                String.format(BaseApplication.getInstance().getString(R.string.faq_title_2), BaseApplication.getInstance().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getInstance().getString(R.string.faq_title_3), BaseApplication.getInstance().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getInstance().getString(R.string.faq_title_4), BaseApplication.getInstance().getResources().getString(R.string.app_name)),
                String.format(BaseApplication.getInstance().getString(R.string.faq_title_5), BaseApplication.getInstance().getResources().getString(R.string.app_name)),
        };

        summary = new String[]{
                BaseApplication.getInstance().getString(R.string.faq_sumary_1),
                BaseApplication.getInstance().getString(R.string.faq_sumary_2),
                BaseApplication.getInstance().getString(R.string.faq_sumary_3),
                BaseApplication.getInstance().getString(R.string.faq_sumary_4),
                String.format(BaseApplication.getInstance().getString(R.string.faq_sumary_5), BaseApplication.getInstance().getResources().getString(R.string.app_name)),
        };
    }

    @Override
    public int getGroupCount() {
        return title.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has a single answer row, so childPosition is always 0 and the child
        // methods look up by group alone.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return title[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexed by groupPosition, not childPosition, since the one child of group i is
        // summary[i].
        return summary[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns childPosition, which is always 0 because each group has one child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, and the arrays do not change between setData calls.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
            parent) {

        GroupHolder groupHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.faq_item_title, null);
            groupHolder = new GroupHolder();
            groupHolder.mTitle = (TextView) convertView.findViewById(R.id.item_title);
            groupHolder.imageView = (ImageView) convertView.findViewById(R.id.ic_title);
            // Caches the looked-up children so that reused rows skip findViewById.
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        groupHolder.mTitle.setText(title[groupPosition]);
        // Both branches set the background, because a reused row may still show the icon from the
        // other state.
        if (isExpanded) {
            groupHolder.imageView.setBackgroundResource(R.drawable
                    .ic_faq_item_title_selected);
        } else {
            groupHolder.imageView.setBackgroundResource(R.drawable.ic_faq_item_title_default);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
            convertView, ViewGroup parent) {

        ItemHolder itemHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.faq_item_summary, null);
            itemHolder = new ItemHolder();
            itemHolder.mSummary = (TextView) convertView.findViewById(R.id.item_summary);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        // No null checks on reuse, because the child layout is the only kind of view tagged with
        // an ItemHolder.
        itemHolder.mSummary.setText(summary[groupPosition]);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ItemHolder {
        public TextView mSummary;
    }

    class GroupHolder {
        public TextView mTitle;
        public ImageView imageView;
    }
}
