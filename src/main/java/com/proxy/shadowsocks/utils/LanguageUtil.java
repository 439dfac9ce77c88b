/*
 * Maps ISO country codes to country names in the default locale, built once from every available
 * locale when the class loads.
 */
package com.proxy.shadowsocks.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtil {
    private static Map<String, String> countryMap = null;

    static {
        countryMap = initMap();
    }

    private static Map<String, String> initMap() {
        Map<String, String> map = new HashMap<String, String>();
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {
            // getCountry returns uppercase codes such as "US", so lookups must use that case;
            // locales without a country give an empty string and are skipped.
            String iso = locale.getCountry();

            if( !TextUtils.isEmpty(iso) ){
                // Many locales share a country, and later ones overwrite earlier ones with the
                // same name, since the name depends only on the default locale.
                map.put(iso, locale.getDisplayCountry());
            }
        }

        return map;
    }

    public static String getCountryWithSimple( final String simpleCountry ){
        if( countryMap == null ){
            countryMap = initMap();
        }
        // Unknown or differently cased codes return null.
        return countryMap.get(simpleCountry);
    }
}
