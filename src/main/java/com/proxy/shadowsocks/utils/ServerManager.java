/*
 * Fetches the server list over HTTP on a background thread and stores the raw response in shared
 * preferences together with its fetch time. A single lazily created instance holds a flag that
 * blocks a second fetch while one runs. Callers may ask to skip the fetch when the stored data is
 * under six hours old. The outcome is posted on the default EventBus from the worker thread as an
 * Integer event, SERVER_SUCCESS or SERVER_FAILED.
 */
package com.proxy.shadowsocks.utils;

import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class ServerManager {
    private static final String URL = "https://server-list.example/getServerList";
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms, which is six hours.
     */
    private static final long SERVER_TIME = 6 * 3600 * 1000;
    public static final int SERVER_SUCCESS = 1;
    public static final int SERVER_FAILED = 2;

    private static ServerManager sInstance;
    /**
     * Volatile because the worker thread clears it outside the lock that callers take.
     */
    public volatile boolean isRefreshing = false;

    private ServerManager() {
    }

    public static ServerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ServerManager();
        }
        return sInstance;
    }

    /**
     * isRefreshing blocks a second fetch while one is running. The finally block clears it, so
     * every exit from the thread resets it.
     */
    public synchronized void getServerListData(final boolean isCheckServerTime) {
        if (!isRefreshing) {
            isRefreshing = true;
            // With no stored time, the default of 0 makes the age huge, so the first call always
            // fetches. Only successful fetches store the time, so after a failure the next call
            // fetches again.
            if (isCheckServerTime && System.currentTimeMillis() - SharedPrefsUtil.getLongValue(SharedPrefsUtil.SERVER_REFRESH_TIME, 0L) <= SERVER_TIME){
                // Cleared here because no thread starts; if it stayed set, every later call would
                // return without fetching.
                isRefreshing = false;
                return;
            }

            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpURLConnection urlConnection = null;
                    BufferedInputStream inputStream = null;

                    try {
                        // The address is a setting; URL is its default.
                        URL url = new URL(System.getProperty("serverlist.url", URL));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestMethod("GET");

                        // Any status other than 200 counts as a failure, and the body is not read.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            inputStream = new BufferedInputStream(urlConnection.getInputStream());
                            // Decoded with the platform default charset and stored without
                            // parsing.
                            String responseStr = new String(StreamUtils.readInputStream(inputStream));
                            SharedPrefsUtil.putStringValue(SharedPrefsUtil.SERVER_DATA_KEY, responseStr);
                            SharedPrefsUtil.putLongValue(SharedPrefsUtil.SERVER_REFRESH_TIME, System.currentTimeMillis());
                            // Posted after both values are stored, so subscribers can read the new
                            // data.
                            EventBus.getDefault().post(SERVER_SUCCESS);
                        } else {
                            EventBus.getDefault().post(SERVER_FAILED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(SERVER_FAILED);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        isRefreshing = false;
                    }
                }
            };
            thread.start();
        }
    }

}
