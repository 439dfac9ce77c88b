package com.proxy.shadowsocks.tunnel.httpconnect;

import com.proxy.shadowsocks.tunnel.Config;

/**
 * An HTTP proxy that takes CONNECT, with its optional user:password.
 */
public class HttpConnectConfig extends Config {
    public String UserInfo;

    public HttpConnectConfig(String userInfo) {
        UserInfo = userInfo;
    }
}
