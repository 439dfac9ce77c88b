/*
 * Integer codes for VPN connection outcomes: failed, connected, or disconnected.
 */
package com.proxy.shadowsocks.core;

public class VpnState {
    public static final int VPN_CONNECTED = 102;
    public static final int VPN_DISCONNECTED = 103;
    public static final int VPN_FAILED = 101;
}
