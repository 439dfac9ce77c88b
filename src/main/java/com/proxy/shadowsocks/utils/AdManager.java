/*
 * Lazily created singleton that keeps two independent interstitial ads and starts loading both
 * when it is created. Each ad has a loading flag that is set before a load starts and cleared by
 * its listener on success or failure, so loads never overlap. Showing an ad, when one is ready, is
 * always followed by a request for the next one. canShowReliveAd also requires twenty seconds to
 * have passed since a show time, and its callers store that time.
 */
package com.proxy.shadowsocks.utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

public class AdManager {
    private InterstitialAd connectedAd;
    private InterstitialAd reliveAd;
    private boolean isConnectedAdLoading;
    private boolean isReliveAdLoading;

    private static AdManager sInstance;

    private AdManager() {
        // Creating the singleton initialises the ads SDK and starts both loads, so the first
        // getInstance call triggers both ad requests.
        init();
    }

    public static AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    private void init() {
        MobileAds.initialize(BaseApplication.getInstance(), "YOUR_ADMOB_APP_ID");
        prepareConnectedAd();
        prepareReliveAd();
    }

    private synchronized void prepareConnectedAd() {
        // Returns at once while a load is pending. Otherwise it replaces connectedAd with a fresh
        // ad and loads it, so a shown or failed ad is swapped for a new one.
        if (!isConnectedAdLoading) {
            isConnectedAdLoading = true;
            connectedAd = new InterstitialAd(BaseApplication.getInstance());
            connectedAd.setAdUnitId("YOUR_CONNECTED_AD_UNIT_ID");

            AdListener adListener = new AdListener(){
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Clearing the flag on failure lets the next show call retry the load.
                    isConnectedAdLoading = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isConnectedAdLoading = false;
                }
            };

            connectedAd.setAdListener(adListener);

            connectedAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Same pattern as prepareConnectedAd, for reliveAd and its own flag.
     */
    private synchronized void prepareReliveAd() {
        if (!isReliveAdLoading) {
            isReliveAdLoading = true;
            reliveAd = new InterstitialAd(BaseApplication.getInstance());
            reliveAd.setAdUnitId("YOUR_RELIVE_AD_UNIT_ID");

            AdListener adListener = new AdListener(){
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    isReliveAdLoading = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isReliveAdLoading = false;
                }
            };

            reliveAd.setAdListener(adListener);

            reliveAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showConnectedAd() {
        if (connectedAd != null && connectedAd.isLoaded()) {
            connectedAd.show();
        }
        // Runs even after a show: once an ad has loaded its flag is clear, so this replaces the
        // shown ad and loads the next; while a load is pending it does nothing.
        prepareConnectedAd();
    }

    public void showReliveAd() {
        if (reliveAd != null && reliveAd.isLoaded()) {
            reliveAd.show();
        }
        prepareReliveAd();
    }

    public boolean canShowReliveAd() {
        // 20000 ms is twenty seconds since the stored show time, and the default of 0 lets the
        // first check pass. showReliveAd does not store that time; its caller does.
        return System.currentTimeMillis() - SharedPrefsUtil.getLongValue(SharedPrefsUtil.RELIVE_AD_SHOW_TIME, 0L) > 20000L
                && reliveAd != null
                && reliveAd.isLoaded();
    }
}
