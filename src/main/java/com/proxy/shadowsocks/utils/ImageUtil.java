package com.proxy.shadowsocks.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ImageUtil {

    /**
     * Gets the flag drawable of the country with this country code.
     */
    public static Drawable getRegionDrawable(Context context, String countryCode) {
        // Stays null if the lookup or the load throws, for example on a null code or a code with
        // no matching drawable.
        Drawable drawable = null;
        try {
            // The code is lowercased to match the drawable file name, so "US" looks up "us". An
            // unknown code gives id 0, and loading id 0 throws.
            int resId = getResIdByName(context, countryCode.toLowerCase());
            drawable = getAppDrawable(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Converting a file name in the normal format to an ID.
     */
    private static int getResIdByName(Context context, String name) {
        // The application context is used so no caller's activity is held.
        Context ctx = context.getApplicationContext();
        return ctx.getResources()
                .getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /**
     * Loads a drawable resource through the application context.
     */
    public static Drawable getAppDrawable(Context context, int resId) {
        Context ctx = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(ctx, resId);
        } else {
            return ctx.getResources().getDrawable(resId);
        }
    }


}
