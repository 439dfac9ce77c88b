/*
 * Chooses the tunnel for an outgoing connection. Unresolved destinations go through the proxy's
 * configured tunnel type, and resolved ones connect directly. wrap covers a channel that already
 * exists.
 */
package com.proxy.shadowsocks.core;

import com.proxy.shadowsocks.tunnel.Config;
import com.proxy.shadowsocks.tunnel.RawTunnel;
import com.proxy.shadowsocks.tunnel.Tunnel;
import com.proxy.shadowsocks.tunnel.httpconnect.HttpConnectConfig;
import com.proxy.shadowsocks.tunnel.httpconnect.HttpConnectTunnel;
import com.proxy.shadowsocks.tunnel.shadowsocks.ShadowsocksConfig;
import com.proxy.shadowsocks.tunnel.shadowsocks.ShadowsocksTunnel;

import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TunnelFactory {

    public static Tunnel wrap(SocketChannel channel, Selector selector){
        return new RawTunnel(channel, selector);
    }

    public static Tunnel createTunnelByConfig(InetSocketAddress destAddress, Selector selector) throws Exception {
        // An unresolved address holds only a host name. Such destinations go through the default
        // proxy config, whose runtime class picks an HTTP CONNECT or a Shadowsocks tunnel.
        if(destAddress.isUnresolved()){
            Config config = ProxyConfig.Instance.getDefaultTunnelConfig(destAddress);
            if(config instanceof  HttpConnectConfig){
                return new HttpConnectTunnel((HttpConnectConfig)config, selector);
            } else if(config instanceof ShadowsocksConfig) {
                return new ShadowsocksTunnel((ShadowsocksConfig)config, selector);
            } else {
                // Reached for any other Config subclass and for a null config, since instanceof is
                // false for null.
                throw new Exception("The config is unknow.");
            }
        } else {
            return new RawTunnel(destAddress, selector);
        }
    }
}
