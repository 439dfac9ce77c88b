/*
 * Makes the Application object reachable as a static singleton and, at process start, sets up
 * crash reporting and the ad and server managers, and registers activity lifecycle callbacks. The
 * instance and the preferences context are set first, so the managers created afterwards can use
 * them. getInstance returns null before onCreate runs.
 */
package com.proxy.shadowsocks.base;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.AppActivityLifecycleCallback;
import com.proxy.shadowsocks.utils.ServerManager;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import io.fabric.sdk.android.Fabric;

public class BaseApplication extends Application{

    private static BaseApplication instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //set context
        SharedPrefsUtil.context = this;
        Fabric.with(this, new Crashlytics());

        AdManager.getInstance();
        ServerManager.getInstance().getServerListData(true);
        // A stored 0 means the install time has not been recorded yet, so only the first launch
        // writes it.
        if(SharedPrefsUtil.getLongValue(SharedPrefsUtil.INSTALL_TIME, 0l) == 0l) {
            SharedPrefsUtil.putLongValue(SharedPrefsUtil.INSTALL_TIME, System.currentTimeMillis());
        }
        registerActivityLifecycleCallbacks(new AppActivityLifecycleCallback());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex classes are loaded before
        // onCreate uses them.
        MultiDex.install(this);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

}
