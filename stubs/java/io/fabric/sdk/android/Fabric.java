package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash reporter, which is not served here: it does nothing.
 */
public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
