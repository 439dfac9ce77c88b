/*
 * Plain holder pairing a country name and code with a proxy URL.
 */
package com.proxy.shadowsocks.utils;

public class VpnConfig {
    public String countryName;
    public String countryCode;
    public String proxyUrl;
}
