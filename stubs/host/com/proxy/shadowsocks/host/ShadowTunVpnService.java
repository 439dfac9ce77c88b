package com.proxy.shadowsocks.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Stand-in for the phone's part of VpnService.protect(): the socket is marked so that it skips the
 * stand-in device's routes (see ShadowVpnBuilder).
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(Socket socket) {
        return ShadowVpnBuilder.protect(socket);
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return ShadowVpnBuilder.protect(socket);
    }
}
