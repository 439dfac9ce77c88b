/*
 * Shows the stored server list, always with a default entry placed first, and lets the user pick
 * one. Picking an entry builds a VpnConfig from its name, address, port and country code, passes
 * it to VpnManager.changeRegion and closes the screen. A swipe or the refresh menu item asks
 * ServerManager for fresh data, guarded by ServerManager's shared isRefreshing flag. The outcome
 * arrives as an Integer on EventBus, handled on the main thread while the screen is registered
 * between onCreate and onDestroy, and on success the list is rebuilt from the stored server data.
 */
package com.proxy.shadowsocks.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.adapter.ServerListAdapter;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.utils.DataUtils;
import com.proxy.shadowsocks.utils.ServerManager;
import com.proxy.shadowsocks.utils.Util;
import com.proxy.shadowsocks.utils.VpnConfig;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.SimpleSwipeRefreshLayout;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener{
    private ServerListAdapter mAdapter;
    private ListView mListView;
    private SimpleSwipeRefreshLayout mRefreshLayout;
    private List<ServerBean> list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        initView();
        initData();
        // Registration comes after the views and adapter exist, because the event handler uses
        // mRefreshLayout and mAdapter.
        EventBus.getDefault().register(this);
    }
    private void initView() {
        Toolbar mToolbar =(Toolbar)findViewById(R.id.server_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.list_view);
        mRefreshLayout = (SimpleSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        // A refresh already running when the screen opens is shown with the spinner here.
        if(ServerManager.getInstance().isRefreshing) {
            mRefreshLayout.setRefreshing(true);
        }
    }

    private void initData() {
        loadServerData();

        mAdapter = new ServerListAdapter();
        mAdapter.setList(list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    private void loadServerData() {
        // This parses the data stored under SERVER_DATA_KEY, using an empty string when none is
        // stored; the list is replaced on each call, so it holds only one default entry.
        list = Util.getServerData(SharedPrefsUtil.getStringValue(SharedPrefsUtil.SERVER_DATA_KEY, ""));

        // The default entry gets a random port, the default IP and the default display name but no
        // country code; HomeActivity recognises it by that name.
        ServerBean bean = new ServerBean();
        bean.setPort(DataUtils.getRandomPort());
        bean.setDisplayName(getString(R.string.server_name_default));
        bean.setServerIp(DataUtils.getDefaultIp());
        list.add(0, bean);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.server_refresh) {
            onRefresh();
        }
        // Both handled items still fall through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // No request is made while ServerManager is already refreshing. A swipe has already shown
        // the spinner, so it is set here only when the menu item started the refresh.
        if(!ServerManager.getInstance().isRefreshing) {
            if (!mRefreshLayout.isRefreshing())
                mRefreshLayout.setRefreshing(true);
            ServerManager.getInstance().getServerListData(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the default entry added in loadServerData; positions past the end of the
        // list are ignored.
        if(i < list.size()) {
            ServerBean serverBean = list.get(i);
            VpnConfig config = new VpnConfig();
            config.countryName = serverBean.getDisplayName();
            // The proxy URL is built from the server's IP and port by DataUtils.formatProxyUrl.
            config.proxyUrl = DataUtils.formatProxyUrl(serverBean.getServerIp(), serverBean.getPort());
            config.countryCode = serverBean.getCountryCode();
            VpnManager.getInstance().changeRegion(config);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching this screen once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshServerData(Integer value){
        // Success reloads the stored data and rebuilds the adapter; failure keeps the current
        // list. Any other value is ignored and leaves the spinner as it was.
        if(value == ServerManager.SERVER_SUCCESS) {
            mRefreshLayout.setRefreshing(false);
            loadServerData();
            mAdapter.setList(list);
            mListView.setAdapter(mAdapter);
            Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
        }else if(value == ServerManager.SERVER_FAILED){
            mRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

}
