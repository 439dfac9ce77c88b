package com.proxy.shadowsocks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps and the ones the user chose to carry through the VPN. The choice is stored
 * under APPUSINGKEY as package names joined by commas; with none chosen, all apps use the VPN.
 */
public class AppProxyManager {
    public static boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * The one the app uses: the last one created.
     */
    public static AppProxyManager Instance;

    private Context mContext;
    public List<AppInfo> mlistAppInfo = new ArrayList<>();
    public List<AppInfo> proxyAppInfo = new ArrayList<>();

    public AppProxyManager(Context context) {
        mContext = context.getApplicationContext();
        Instance = this;
        for (String pkgName : TextUtils.split(SharedPrefsUtil.getStringValue(SharedPrefsUtil.APPUSINGKEY, ""), ",")) {
            AppInfo app = new AppInfo();
            app.setPkgName(pkgName);
            proxyAppInfo.add(app);
        }
    }

    /**
     * Lists the installed apps other than this one.
     */
    public void loadApps() {
        PackageManager pm = mContext.getPackageManager();
        mlistAppInfo.clear();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(mContext.getPackageName())) {
                AppInfo app = new AppInfo();
                app.setPkgName(info.packageName);
                app.setAppLabel(String.valueOf(info.loadLabel(pm)));
                app.setAppIcon(info.loadIcon(pm));
                mlistAppInfo.add(app);
            }
        }
    }

    public boolean isAppProxy(AppInfo app) {
        return proxyAppInfo.contains(app);
    }

    public void setAppProxy(AppInfo app, boolean proxy) {
        proxyAppInfo.remove(app);
        if (proxy) {
            proxyAppInfo.add(app);
        }
        List<String> names = new ArrayList<>();
        for (AppInfo info : proxyAppInfo) {
            names.add(info.getPkgName());
        }
        SharedPrefsUtil.putStringValue(SharedPrefsUtil.APPUSINGKEY, TextUtils.join(",", names));
    }
}
