/*
 * Parses LocalVpnService's proxy URL into the tunnel Config used for every connection.
 * getDefaultTunnelConfig ignores the destination and returns the last Config set, or null before
 * any. A failed parse throws before mConfig is assigned, so the earlier Config stays.
 */
package com.proxy.shadowsocks.core;

import com.proxy.shadowsocks.tunnel.Config;
import com.proxy.shadowsocks.tunnel.httpconnect.HttpConnectConfig;
import com.proxy.shadowsocks.tunnel.shadowsocks.ShadowsocksConfig;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The proxy that connections to looked-up host names go through, read from LocalVpnService's
 * proxy URL: ss://method:password@host:port or http://[user:password@]host:port.
 */
public class ProxyConfig {
    public static final ProxyConfig Instance = new ProxyConfig();

    private Config mConfig;

    public void setProxyUrl(String proxyUrl) throws Exception {
        URI uri = new URI(proxyUrl);
        if (uri.getHost() == null || uri.getPort() < 0) {
            throw new Exception("Bad proxy url: " + proxyUrl);
        }
        Config config;
        if ("ss".equals(uri.getScheme())) {
            // The user info is passed on as it stands, null when the URL has none.
            config = new ShadowsocksConfig(uri.getUserInfo());
        } else if ("http".equals(uri.getScheme())) {
            config = new HttpConnectConfig(uri.getUserInfo());
        } else {
            throw new Exception("Unknown proxy url: " + proxyUrl);
        }
        config.ServerAddress = new InetSocketAddress(uri.getHost(), uri.getPort());
        mConfig = config;
    }

    public Config getDefaultTunnelConfig(InetSocketAddress destAddress) {
        return mConfig;
    }
}
