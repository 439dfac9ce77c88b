/*
 * Per-connection record of a remote endpoint and its sent-traffic counters.
 */
package com.proxy.shadowsocks.core;

public class NatSession {
    public short RemotePort;
    public int RemoteIP;
    public String RemoteHost;
    public int PacketSent;
    public int BytesSent;
    public long LastNanoTime;
}
