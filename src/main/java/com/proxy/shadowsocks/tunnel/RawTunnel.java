/*
 * A tunnel with no handshake: once connected it is established at once, so both sides start
 * relaying. It also wraps the accepted device-side channel.
 */
package com.proxy.shadowsocks.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A plain connection: the device's side, or a destination reached directly.
 */
public class RawTunnel extends Tunnel {
    public RawTunnel(SocketChannel innerChannel, Selector selector) {
        super(innerChannel, selector);
    }

    public RawTunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        super(serverAddress, selector);
    }

    @Override
    protected void onConnected() throws Exception {
        onTunnelEstablished();
    }
}
