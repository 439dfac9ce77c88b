/*
 * Listens on a system-chosen port of the VPN address and drives all tunnel I/O from one thread
 * through one selector. Each accepted connection is matched to a NAT session by the device's port,
 * which LocalVpnService records before the connection reaches here. It is then paired with a
 * tunnel that TunnelFactory builds for the destination. stop sets a flag and wakes the selector;
 * the thread then closes every registered channel and the selector.
 */
package com.proxy.shadowsocks.core;

import com.proxy.shadowsocks.tunnel.Tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;

/**
 * The local proxy server that the device's TCP connections are redirected to. Each accepted
 * connection is found in the NAT sessions by the device's port, and relayed to where the device
 * meant it to go: by host name through the chosen server when the address was looked up through
 * the VPN, otherwise directly.
 */
public class TcpProxyServer implements Runnable {
    public final int Port;
    private final Selector mSelector;
    private final ServerSocketChannel mServerChannel;
    private final Map<Integer, NatSession> mSessions;
    private volatile boolean mStopped;

    public TcpProxyServer(InetAddress address, Map<Integer, NatSession> sessions) throws IOException {
        mSessions = sessions;
        mSelector = Selector.open();
        mServerChannel = ServerSocketChannel.open();
        mServerChannel.configureBlocking(false);
        // Port 0 lets the system pick a free port, which is read back into Port for
        // LocalVpnService's rewriting.
        mServerChannel.socket().bind(new InetSocketAddress(address, 0));
        mServerChannel.register(mSelector, SelectionKey.OP_ACCEPT);
        Port = mServerChannel.socket().getLocalPort();
        // Started last, so the thread sees every field set.
        new Thread(this, "TcpProxyServer").start();
    }

    public void stop() {
        mStopped = true;
        // Wakes a blocked select so the loop sees mStopped.
        mSelector.wakeup();
    }

    @Override
    public void run() {
        try {
            while (!mStopped) {
                mSelector.select();
                Iterator<SelectionKey> keys = mSelector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // Removed by hand: the selector never clears its selected set, and a key left
                    // there would be handled again.
                    keys.remove();
                    try {
                        if (!key.isValid()) continue;
                        if (key.isAcceptable()) {
                            onAccepted();
                        } else if (key.isConnectable()) {
                            ((Tunnel) key.attachment()).onConnectable();
                        } else if (key.isReadable()) {
                            ((Tunnel) key.attachment()).onReadable();
                        } else if (key.isWritable()) {
                            ((Tunnel) key.attachment()).onWritable();
                        }
                    } catch (Exception e) {
                        // A failing tunnel is closed together with its brother; other connections
                        // carry on.
                        if (key.attachment() instanceof Tunnel) ((Tunnel) key.attachment()).dispose();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (SelectionKey key : mSelector.keys()) {
                try {
                    key.channel().close();
                } catch (IOException ignored) {
                }
            }
            try {
                mSelector.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onAccepted() throws IOException {
        SocketChannel localChannel = mServerChannel.accept();
        localChannel.configureBlocking(false);
        Tunnel localTunnel = TunnelFactory.wrap(localChannel, mSelector);
        try {
            // The accepted socket's remote port is the device's source port, since the rewrite
            // keeps it. A missing session makes session null, and that exception closes the
            // connection below.
            NatSession session = mSessions.get(localChannel.socket().getPort());
            int port = session.RemotePort & 0xFFFF;
            // With a known name the address stays unresolved, so the proxy is given the name;
            // otherwise the IP int is turned back into four bytes.
            InetSocketAddress destAddress = session.RemoteHost != null
                    ? InetSocketAddress.createUnresolved(session.RemoteHost, port)
                    : new InetSocketAddress(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(session.RemoteIP).array()), port);
            // The local tunnel does not read yet: both sides start relaying only when the remote
            // side calls onTunnelEstablished.
            Tunnel remoteTunnel = TunnelFactory.createTunnelByConfig(destAddress, mSelector);
            remoteTunnel.setBrotherTunnel(localTunnel);
            localTunnel.setBrotherTunnel(remoteTunnel);
            remoteTunnel.connect(destAddress);
        } catch (Exception e) {
            localTunnel.dispose();
        }
    }
}
