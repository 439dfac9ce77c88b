/*
 * Holds one permission name as a string constant for the app's code to use.
 */
package com.proxy.shadowsocks;

public final class Manifest { 
    
    public static final class permission {
        public static final String C2D_MESSAGE="free.vpn.unblock.proxy.vpnmaster.securevpn.permission.C2D_MESSAGE";
    }
}
