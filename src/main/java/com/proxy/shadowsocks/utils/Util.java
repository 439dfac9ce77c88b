/*
 * Static helpers for the app's screens: store, share, feedback and FAQ navigation, a connectivity
 * check, a count of days and the parser for the stored server list. Navigation without an Activity
 * starts from the application instance through the private startActivity.
 */
package com.proxy.shadowsocks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.proxy.shadowsocks.R;
import com.proxy.shadowsocks.activity.FAQActivity;
import com.proxy.shadowsocks.activity.FeedBackActivity;
import com.proxy.shadowsocks.base.BaseApplication;
import com.proxy.shadowsocks.bean.ServerBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Util {
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the app's page in the store app, or on the web when no store app can take it.
     */
    public static void openGoogleplay() {
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // The market scheme needs a store app; when none resolves, the same intent is pointed at
        // the web page, which the share text also uses.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(STORE_WEB_URL + context.getPackageName()));
        }
        startActivity(intent);
    }

    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + " "
                + STORE_WEB_URL + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void toFeedback() {
        startActivity(new Intent(BaseApplication.getInstance(), FeedBackActivity.class));
    }

    public static void toFAQ() {
        startActivity(new Intent(BaseApplication.getInstance(), FAQActivity.class));
    }

    /**
     * Starts from the application context, which needs a new task.
     */
    private static void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getInstance().startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service and no active network both count as offline, as does a network
        // that is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * Whole days from start to end, both in milliseconds.
     */
    public static int getDistanceTime(long start, long end) {
        // Integer division truncates toward zero: 47 hours gives 1, and an end before start gives
        // zero or a negative count.
        return (int) ((end - start) / (24L * 3600 * 1000));
    }

    /**
     * Parses the stored server list, a JSON array of {"ip", "port", "country"} objects. Empty or
     * unreadable text gives an empty list.
     */
    public static List<ServerBean> getServerData(String data) {
        List<ServerBean> list = new ArrayList<>();
        try {
            // Text that is not a JSON array, or any object lacking ip, port or country, throws
            // JSONException.
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ServerBean bean = new ServerBean();
                bean.setServerIp(object.getString("ip"));
                bean.setPort(object.getInt("port"));
                bean.setCountryCode(object.getString("country"));
                String name = LanguageUtil.getCountryWithSimple(bean.getCountryCode());
                // A country code the lookup cannot name is shown as the code itself.
                bean.setDisplayName(name == null ? bean.getCountryCode() : name);
                list.add(bean);
            }
        } catch (JSONException e) {
            // One bad entry drops the whole list, so callers get all servers or none.
            list.clear();
        }
        return list;
    }
}
