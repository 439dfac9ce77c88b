/*
 * Main screen that shows the VPN state through a connect button, a state label and an elapsed-time
 * counter. It registers itself with VpnManager as the state listener before building its views. A
 * tap on the button starts the VPN, or asks for disconnect confirmation when the VPN already runs,
 * and a result for VpnManager.START_VPN_SERVICE_REQUEST_CODE starts the VPN service when it is OK.
 * Each state callback sets the button, the label text and colour, and the counter, whose base is a
 * static connection time shared by every instance of this screen. A drawer lists menu entries, and
 * a successful connection shows either a rating dialog or an ad.
 */
package com.proxy.shadowsocks.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.adapter.SnapMenuAdapter;
import com.proxy.shadowsocks.base.BaseActivity;
import com.proxy.shadowsocks.core.AppProxyManager;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.ImageUtil;
import com.proxy.shadowsocks.utils.ScreenUtils;
import com.proxy.shadowsocks.utils.Util;
import com.proxy.shadowsocks.utils.VpnConfig;
import com.proxy.shadowsocks.utils.VpnManager;
import com.proxy.shadowsocks.view.ConnectButton;
import com.proxy.shadowsocks.view.DisconnectConfirmDialog;
import com.proxy.shadowsocks.view.RateStarDialog;
import com.proxy.shadowsocks.view.SnapMenuItem;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements
        View.OnClickListener, VpnManager.OnVpnStateChangedListener {

    private TextView mServerName, mVpnStateText;
    private ImageView mServerIcon;
    private ConnectButton connectButton;
    private DrawerLayout mDrawerLayout;
    private DisconnectConfirmDialog disConnDialog;
    private Chronometer timer;

    //主程序是否被销毁
    private boolean mIsDestroyed = false;
    // When the VPN last connected (elapsedRealtime); a screen made while it runs counts from there.
    private static long sConnectedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // This registers the activity to receive onVpnStart, onVpnConnected and the other state
        // callbacks below.
        VpnManager.getInstance().setVpnStateChangedListener(this);
        initView();
        // initData uses views found in initView (the drawer list, the button, the label and the
        // counter), so this order is required.
        initData();
    }

    private void initView() {
        findViewById(R.id.main_conn_group).setOnClickListener(this);
        mServerName = (TextView) findViewById(R.id.main_conn_region_name);
        mServerIcon = (ImageView) findViewById(R.id.main_conn_region_icon);
        mVpnStateText = (TextView) findViewById(R.id.vpn_state_text);

        timer = (Chronometer) findViewById(R.id.timer);
        // Each tick shows the time since the connection as HH:MM:SS.
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: a base 3725 s in the past gives 01:02:05. Hours are not wrapped at 24
                // and grow past two digits after 99.
                long seconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                chronometer.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            }
        });

        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState draws the
        // icon for the drawer's current open or closed state.
        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        mActionBarDrawerToggle.syncState();

        connectButton = (ConnectButton) findViewById(R.id.connect);
        connectButton.setOnClickListener(this);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) connectButton
                .getLayoutParams();
        // The button is kept square at two fifths of the screen width, for example 432 by 432 px
        // on a 1080 px wide screen.
        lp.width = ScreenUtils.getScreenWidth(this) * 2 / 5;
        lp.height = lp.width;
        connectButton.setLayoutParams(lp);
    }

    private void initData() {
        // AppProxyManager is built only on Lollipop or above, and the instance is not stored here.
        if (AppProxyManager.isLollipopOrAbove) {
            new AppProxyManager(this);
        }
        setDrawerLayoutView();
        // If the VPN is already up when this screen is created, the connected state is shown
        // again, without counting or announcing the connection a second time.
        if(VpnManager.getInstance().isVpnRunning()){
            showConnected();
        }
        // The server name and icon come from VpnManager's current config, whatever the VPN state
        // is.
        updateConnGroup();
    }

    private void setDrawerLayoutView() {
        final SnapMenuAdapter snapMenuAdapter = new SnapMenuAdapter(this);
        //生成数据
        final ArrayList<SnapMenuItem> menuItems = new ArrayList<>();
        final ListView snapMenuListView = (ListView) findViewById(R.id.snap_navigation_menu_list);
        //icon
        TypedArray ar = getResources().obtainTypedArray(R.array.snap_menu_icon_array);
        // Resource ids are copied out before recycle(), because the TypedArray must not be read
        // after it has been returned.
        int[] resIds = new int[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            resIds[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();        // Important!

        String[] textArray = getResources().getStringArray(R.array.snap_menu_array);
        // Icons and labels are paired by index, so the label array must be at least as long as the
        // icon array.
        for (int i = 0; i < resIds.length; i++) {
            SnapMenuItem item = new SnapMenuItem(resIds[i], textArray[i]);
            menuItems.add(item);
        }
        if (!AppProxyManager.isLollipopOrAbove) {
            //5.0以下不显示该项
            menuItems.remove(0);
        }
        snapMenuAdapter.setData(menuItems);
        snapMenuListView.setAdapter(snapMenuAdapter);
        snapMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The drawer is closed on every tap, including one past the end of the list.
                mDrawerLayout.closeDrawers();
                if (i < menuItems.size()) {
                    SnapMenuItem menuItem = menuItems.get(i);
                    // Dispatch is by icon resource id, not position, so removing the first entry
                    // below Lollipop does not shift the other actions; an unlisted icon does
                    // nothing.
                    switch (menuItem.getIconResId()) {
                        case R.drawable.ic_using_vpn:
                            Intent intent = new Intent(HomeActivity.this, AppUsingVpnActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.ic_rate:
                            Util.openGoogleplay();
                            break;
                        case R.drawable.ic_share:
                            Util.share(HomeActivity.this);
                            break;
                        case R.drawable.ic_feedback_about:
                            Util.toFeedback();
                            break;
                        case R.drawable.ic_faq:
                            Util.toFAQ();
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only the VPN start request is handled here: RESULT_OK starts the service and any other
        // result does nothing; other request codes go to the default handling.
        if (requestCode == VpnManager.START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                VpnManager.getInstance().startVPNService(this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_conn_group:
                Intent intent = new Intent(this, ServerListActivity.class);
                startActivity(intent);
                break;
            case R.id.connect:
                // Taps are ignored while connecting; a running VPN asks for confirmation first,
                // and otherwise a start is requested.
                if (!VpnManager.getInstance().isVpnConnecting()) {
                    if (VpnManager.getInstance().isVpnRunning()) {
                        getDisConnDialog().show();
                    } else {
                        VpnManager.getInstance().startVpn(this);
                    }
                }
                break;
        }
    }

    private DisconnectConfirmDialog getDisConnDialog() {
        // The dialog is created on first use and reused for later taps.
        if (disConnDialog == null) {
            disConnDialog = new DisconnectConfirmDialog(this);
        }
        return disConnDialog;
    }


    private void updateConnGroup() {
        VpnConfig config = VpnManager.getInstance().getCurrentConfig();
        Drawable regionDrawable;
        // The default server is recognised by a display name equal to
        // R.string.server_name_default, the same name ServerListActivity gives its first entry. It
        // gets the generic icon; other servers get an icon looked up by country code.
        if (config.countryName.equals(getString(R.string.server_name_default))) {
            config.countryName = getString(R.string.server_name_default);
            regionDrawable = ImageUtil.getAppDrawable(this.getApplicationContext(),R.drawable.icon_default);
        } else {
            regionDrawable = ImageUtil.getRegionDrawable(this.getApplicationContext(), config.countryCode);
        }
        mServerName.setText(config.countryName);
        mServerIcon.setImageDrawable(regionDrawable);
    }

    @Override
    public void onVpnStart() {
        // While connecting, the counter is hidden and stopped until onVpnConnected sets a new
        // base.
        connectButton.startConnect();
        mVpnStateText.setTextColor(Color.parseColor("#FFFFFF"));
        mVpnStateText.setText(getString(R.string.connecting));
        timer.setVisibility(View.INVISIBLE);
        timer.stop();
    }

    @Override
    public void onVpnFailed() {
        // A failure shows the retry text in white, the same colour used by every state that is not
        // connected.
        connectButton.disConnected();
        mVpnStateText.setTextColor(Color.parseColor("#FFFFFF"));
        mVpnStateText.setText(getString(R.string.retry));
        timer.setVisibility(View.INVISIBLE);
        timer.stop();
    }

    @Override
    public void onVpnStop() {
        connectButton.disConnected();
        mVpnStateText.setTextColor(Color.parseColor("#FFFFFF"));
        mVpnStateText.setText(getString(R.string.tap_to_connect));
        timer.stop();
        timer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onChangeRegion() {
        // A region change restarts the VPN with the new config and refreshes the server name and
        // icon.
        VpnManager.getInstance().startVpn(this);
        updateConnGroup();
    }

    @Override
    public void onVpnConnected() {
        // This is set before showConnected, which uses it as the counter base, so a new connection
        // counts from 00:00:00.
        sConnectedAt = SystemClock.elapsedRealtime();
        showConnected();
        Toast.makeText(this, getString(R.string.connect_success), Toast.LENGTH_SHORT).show();

        //connect successfully, show rate dialog
        boolean showRateDialog = false;

        // Rating prompts stop for good once FIVESTAR is stored as true.
        if (!SharedPrefsUtil.getBooleanValue(SharedPrefsUtil.FIVESTAR, false)) {
            //第二次连接成功弹出评分对话框
            SharedPrefsUtil.putIntValue(SharedPrefsUtil.CONNECT_NUMBER, SharedPrefsUtil.getIntValue(SharedPrefsUtil.CONNECT_NUMBER, 0) + 1);
            // The stored connection count only grows, so the test for 2 shows the dialog on the
            // second successful connection only.
            if (SharedPrefsUtil.getIntValue(SharedPrefsUtil.CONNECT_NUMBER, 0) == 2) {
                showRateStarDialog();
                showRateDialog = true;
            } else {
                long installTime = SharedPrefsUtil.getLongValue(SharedPrefsUtil.INSTALL_TIME, 0);
                // Otherwise the dialog may show when the distance from install time to now, as
                // given by Util.getDistanceTime, is even and positive (2, 4, 6 ...). It shows at
                // most once per value, because a flag keyed by DAY_SHOW_RATE plus that value is
                // stored after showing. Example: value 4 with no flag shows the dialog and sets
                // the flag, so later connections with value 4 skip it.
                int day = Util.getDistanceTime(installTime, System.currentTimeMillis());
                if (day > 0 && (day % 2 == 0)) {
                    if (!SharedPrefsUtil.getBooleanValue(SharedPrefsUtil.DAY_SHOW_RATE + day, false)) {
                        showRateStarDialog();
                        showRateDialog = true;
                        SharedPrefsUtil.putBooleanValue(SharedPrefsUtil.DAY_SHOW_RATE + day, true);
                    }
                }
            }
        }
        // The ad is shown only when no rating dialog was chosen on this connection. A choice
        // counts even when showRateStarDialog skips the dialog because the activity is destroyed.
        if (!showRateDialog) {
            //缺省情况显示广告
            AdManager.getInstance().showConnectedAd();
        }
    }

    /**
     * Shows the connected state, the timer counting from the last connection.
     */
    private void showConnected() {
        connectButton.connected();
        mVpnStateText.setTextColor(Color.parseColor("#46FB78"));
        mVpnStateText.setText(getString(R.string.connected));
        timer.setVisibility(View.VISIBLE);
        // setBase takes an elapsedRealtime value, the same clock the tick listener subtracts from.
        timer.setBase(sConnectedAt);
        timer.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing, so this activity
            // and its listener registration stay alive.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17 onward; older versions use the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        } else {
            return mIsDestroyed;
        }
    }

    private void showRateStarDialog() {
        // Showing a dialog on a destroyed activity fails, so this check comes first.
        if (!isDestroyed()) {
            RateStarDialog dialog = new RateStarDialog(this, RateStarDialog.TYPE_CONNECTED);
            dialog.setRateShowTime(1);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }
}
