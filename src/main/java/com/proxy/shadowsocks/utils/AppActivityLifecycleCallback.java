/*
 * Tracks whether the app is in the foreground by counting started minus stopped activities. When
 * the count rises from zero and the starting activity is HomeActivity, it marks the app as
 * foreground. It then shows the relive ad if AdManager allows it, unless an ad activity was the
 * last to stop, and stores the show time. When the count drops back to zero it marks the app as
 * background.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.proxy.vpn.commonlibary.SharedPrefsUtil;

public class AppActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Set true only when the return to foreground begins with HomeActivity; a return that starts
     * at any other activity leaves it false.
     */
    public static boolean isCurrentRunningForeground = false;

    /**
     * True when the ads SDK's AdActivity was the last activity to stop before the app went to
     * background; it then suppresses the next relive ad.
     */
    private boolean isInsertAdShowing;
    private int countActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Zero started activities means this start brings the app back to the foreground.
        if (countActivity <= 0) {
            if ("com.proxy.shadowsocks.activity.HomeActivity".equals(activity.getClass().getName())) {
                isCurrentRunningForeground = true;
                if (!isInsertAdShowing && AdManager.getInstance().canShowReliveAd()) {
                    AdManager.getInstance().showReliveAd();
                    // This stored time feeds the twenty-second gap checked in canShowReliveAd.
                    SharedPrefsUtil.putLongValue(SharedPrefsUtil.RELIVE_AD_SHOW_TIME, System.currentTimeMillis());
                }
            }
        }
        // Incremented after the check so that the first start sees zero.
        countActivity++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        countActivity--;
        if (countActivity <= 0) {
            isCurrentRunningForeground = false;

            // Compared by exact class name, so a subclass of AdActivity does not match.
            if ("com.google.android.gms.ads.AdActivity".equals(activity.getClass().getName())){
                isInsertAdShowing = true;
            } else {
                isInsertAdShowing = false;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
