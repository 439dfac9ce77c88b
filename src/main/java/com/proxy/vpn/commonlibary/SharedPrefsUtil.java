/*
 * Wraps one private SharedPreferences file, named by NAME, in static typed setters and getters
 * keyed by the string constants. Every method reads the static context field, so it must hold an
 * Application before the first call, or that call throws NullPointerException.
 */
package com.proxy.vpn.commonlibary;

import android.app.Application;
import android.content.Context;

public class SharedPrefsUtil
{
  /**
   * Public and never assigned in this class, so whichever code starts the app must set it once and
   * leave it set.
   */
  public static Application context = null;
  public static final String NAME = "vpn_preference";
  public static final String SERVER_DATA_KEY = "server_data_key";
  public static final String APPUSINGKEY = "app_using_key";
  public static final String CONNECT_NUMBER = "connect_number";
  public static final String FIVESTAR = "fivestar";
  public static final String SERVER_REFRESH_TIME = "server_refresh_time";
  public static final String INSTALL_TIME = "install_time";
  public static final String RELIVE_AD_SHOW_TIME = "relive_ad_show_time";
  public static final String DAY_SHOW_RATE = "day_show_rate_";

  public static void putLongValue(String key, long value){
    // commit() writes to disk synchronously, and its success flag is ignored by all four setters.
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
  }

  public static void putIntValue(String key, int value){
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
  }

  public static void putStringValue(String key, String value){
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
  }

  public static void putBooleanValue(String key, boolean value){
    context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
  }

  /**
   * Returns defValue only when the key is absent; a key written with another type makes this typed
   * getter throw ClassCastException, so read each key with the type it was stored as.
   */
  public static long getLongValue(String key, long defValue){
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(key, defValue);
  }

  public static int getIntValue(String key, int defValue){
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, defValue);
  }

  public static boolean getBooleanValue(String key, boolean defValue){
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
  }

  /**
   * Passing null as defValue makes a missing key return null.
   */
  public static String getStringValue(String key, String defValue){
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
  }
}
