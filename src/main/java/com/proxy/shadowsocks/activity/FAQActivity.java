/*
 * Shows the FAQ as an expandable list under a back toolbar. setData fills the adapter before it is
 * attached to the list.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.adapter.ExpandableListViewAdapter;
import com.proxy.shadowsocks.base.BaseActivity;

/**
 * The five questions of ExpandableListViewAdapter, each opening its answer.
 */
public class FAQActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        initBackToolbar(R.id.faq_toolbar);
        ExpandableListViewAdapter adapter = new ExpandableListViewAdapter();
        adapter.setData();
        ((ExpandableListView) findViewById(R.id.faq_list)).setAdapter(adapter);
    }
}
