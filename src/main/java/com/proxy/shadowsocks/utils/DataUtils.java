/*
 * Helpers that produce a shadowsocks proxy URL, a random port and a server address.
 */
package com.proxy.shadowsocks.utils;

import java.util.Random;

public class DataUtils {
    public static String formatProxyUrl(String ip, int port) {
        return "ss://aes-256-cfb:PASSWORD_PLACEHOLDER" + port + "@" + ip + ":" + port;
    }

    public static int getRandomPort(){
        Random random = new Random();
        // nextInt(201) yields 0 to 200, so ports range from 8300 to 8500 inclusive.
        return random.nextInt(201) + 8300;
    }

    public static String getDefaultIp(){
        Random random = new Random();
        String[] defaultIpArray = new String[]{"203.0.113.10", "203.0.113.20"};
        // A setting, two addresses joined by a comma, takes the place of these defaults.
        String setting = System.getProperty("default.servers");
        if (setting != null) {
            defaultIpArray = setting.split(",");
        }
        // Picks index 0 or 1 with equal chance, so an overriding setting needs at least two
        // entries and later entries are never chosen; entries are not trimmed.
        return defaultIpArray[random.nextBoolean() ? 0 : 1];
    }
}
