/*
 * Keeps one shared VPN controller that starts the local VPN service, holds the chosen server
 * config and turns state events into listener callbacks. The constructor registers with the
 * default EventBus and installs a default config, so LocalVpnService.ProxyUrl is set on the first
 * getInstance call. A caller sets a listener and calls startVpn from an Activity; onVpnStart fires
 * at once, and later events on the main thread drive the connected, failed or stopped callbacks.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.core.VpnState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager {


    /**
     * Request code passed to startActivityForResult when the permission intent must be shown; the
     * Activity's onActivityResult receives it back.
     */
    public static final int START_VPN_SERVICE_REQUEST_CODE = 1001;
    private static VpnManager sInstance;
    private VpnConfig mVpnConfig;


    public static final int VPN_STATE_CONNECTING = 9001;
    public static final int VPN_STATE_CONNECTED = 9002;
    public static final int VPN_STATE_NONE = 9003;

    private int mVpnState;

    private OnVpnStateChangedListener mListener;

    private VpnManager() {
        EventBus.getDefault().register(this);
        mVpnConfig = new VpnConfig();
        mVpnConfig.countryName = BaseApplication.getInstance().getString(R.string.server_name_default);
        mVpnConfig.proxyUrl = DataUtils.formatProxyUrl(DataUtils.getDefaultIp(), DataUtils.getRandomPort());
        setVpnConfig(mVpnConfig);
    }

    public static VpnManager getInstance() {
        if (sInstance == null) {
            sInstance = new VpnManager();
        }
        return sInstance;
    }

    public void startVpn(Activity activity) {
        // A null intent means the service can start now; otherwise the returned intent is launched
        // and the service is not started here.
        Intent intent = LocalVpnService.prepare(activity);
        if (intent == null) {
            startVPNService(activity);
        } else {
            activity.startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
        }
    }

    public void startVPNService(Activity activity) {
        // Marked connecting before the service starts, so isVpnConnecting stays true until a
        // connected, failed or disconnected event replaces it.
        mVpnState = VPN_STATE_CONNECTING;
        if (mListener != null)
            mListener.onVpnStart();
        activity.startService(new Intent(activity, LocalVpnService.class));
    }

    public void setVpnConfig(VpnConfig mVpnConfig) {
        // A null config is ignored; a config with an empty proxyUrl is stored but leaves the
        // previous LocalVpnService.ProxyUrl in place.
        if (mVpnConfig != null) {
            this.mVpnConfig = mVpnConfig;
            if (!TextUtils.isEmpty(this.mVpnConfig.proxyUrl))
                LocalVpnService.ProxyUrl = this.mVpnConfig.proxyUrl;
        }
    }

    public void changeRegion(VpnConfig mVpnConfig) {
        stopVpn();
        setVpnConfig(mVpnConfig);
        if (mListener != null) mListener.onChangeRegion();
    }

    public VpnConfig getCurrentConfig() {
        return mVpnConfig;
    }


    public void stopVpn() {
        // Clears only the service's static flag; mVpnState becomes none later, when the disconnect
        // event arrives.
        LocalVpnService.IsRunning = false;
    }

    public boolean isVpnRunning() {
        return LocalVpnService.IsRunning;
    }

    public boolean isVpnConnecting() {
        return mVpnState == VPN_STATE_CONNECTING;
    }

    // 103: stopped, 101: failed, 102: connected
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnStateChanged(Integer state) {
        // With no listener set, events are dropped and mVpnState keeps its old value.
        if (mListener != null) {
            if (state == VpnState.VPN_DISCONNECTED) {
                mVpnState = VPN_STATE_NONE;
                mListener.onVpnStop();
            } else if (state == VpnState.VPN_FAILED) {
                mVpnState = VPN_STATE_NONE;
                mListener.onVpnFailed();
            } else if (state == VpnState.VPN_CONNECTED) {
                mVpnState = VPN_STATE_CONNECTED;
                mListener.onVpnConnected();

            }
        }
    }

    public void setVpnStateChangedListener(OnVpnStateChangedListener mListener) {
        this.mListener = mListener;
    }

    public interface OnVpnStateChangedListener {


        public void onVpnStart();

        public void onVpnConnected();

        public void onVpnFailed();

        public void onVpnStop();

        public void onChangeRegion();
    }
}
