package com.proxy.shadowsocks.tunnel.shadowsocks;

import com.proxy.shadowsocks.tunnel.Tunnel;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.Charset;

/**
 * A connection through a shadowsocks server: the encrypted stream starts with the destination's
 * host name and port.
 */
public class ShadowsocksTunnel extends Tunnel {
    private final ICrypt mCrypt;

    public ShadowsocksTunnel(ShadowsocksConfig config, Selector selector) throws Exception {
        super(config.ServerAddress, selector);
        mCrypt = new AesCfbCrypt(config.Password);
    }

    @Override
    protected void onConnected() throws Exception {
        byte[] host = mDestAddress.getHostName().getBytes(Charset.forName("UTF-8"));
        ByteBuffer header = ByteBuffer.allocate(4 + host.length);
        // Address type 3: a host name with its length, then the port.
        header.put((byte) 3).put((byte) host.length).put(host).putShort((short) mDestAddress.getPort());
        header.flip();
        write(header);
        onTunnelEstablished();
    }

    @Override
    protected ByteBuffer beforeSend(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return ByteBuffer.wrap(mCrypt.encrypt(data));
    }

    @Override
    protected ByteBuffer afterReceived(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return ByteBuffer.wrap(mCrypt.decrypt(data));
    }
}
