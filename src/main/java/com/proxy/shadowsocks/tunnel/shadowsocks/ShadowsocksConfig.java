/*
 * Splits the URL's user info at its first colon into cipher and password, so the password may hold
 * further colons; a null or colon-less value, or any cipher but aes-256-cfb, makes the constructor
 * throw.
 */
package com.proxy.shadowsocks.tunnel.shadowsocks;

import com.proxy.shadowsocks.tunnel.Config;

/**
 * A shadowsocks server: its cipher and password, from the URL's method:password.
 */
public class ShadowsocksConfig extends Config {
    public String EncryptMethod;
    public String Password;

    public ShadowsocksConfig(String userInfo) throws Exception {
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        if (colon < 0) {
            throw new Exception("No method:password in the shadowsocks url");
        }
        EncryptMethod = userInfo.substring(0, colon);
        Password = userInfo.substring(colon + 1);
        if (!AesCfbCrypt.METHOD.equals(EncryptMethod)) {
            throw new Exception("Unsupported cipher: " + EncryptMethod);
        }
    }
}
