/*
 * Abstract base for tunnel configurations; subclasses inherit a public, mutable server socket
 * address.
 */
package com.proxy.shadowsocks.tunnel;

import java.net.InetSocketAddress;

public abstract class Config {
    public InetSocketAddress ServerAddress;
}
