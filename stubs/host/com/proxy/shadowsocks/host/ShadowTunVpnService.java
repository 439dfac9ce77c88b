package com.proxy.shadowsocks.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Stand-in for the phone's part of VpnService.protect(DatagramSocket), which Robolectric lacks.
 * Nothing needs protecting here: the stand-in device carries only 198.18.0.0/15 and its own
 * subnet, and the app's own sockets go to this machine's loopback.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
