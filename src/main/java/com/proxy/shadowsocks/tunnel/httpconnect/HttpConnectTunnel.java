/*
 * Connects through an HTTP proxy. Once connected it sends a CONNECT request, with Basic
 * authorization when user info is set. afterReceived then collects the reply byte by byte until
 * the blank line. A 200 status establishes the tunnel; anything else throws, which closes both
 * sides. Bytes after the reply's header in the same read go on to the brother.
 */
package com.proxy.shadowsocks.tunnel.httpconnect;

import android.util.Base64;

import com.proxy.shadowsocks.tunnel.Tunnel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.Charset;

/**
 * A connection through an HTTP proxy: it asks with CONNECT and relays after the 200 answer.
 */
public class HttpConnectTunnel extends Tunnel {
    private final HttpConnectConfig mConfig;
    private final StringBuilder mResponse = new StringBuilder();
    private boolean mEstablished;

    public HttpConnectTunnel(HttpConnectConfig config, Selector selector) throws IOException {
        super(config.ServerAddress, selector);
        mConfig = config;
    }

    @Override
    protected void onConnected() throws Exception {
        // An unresolved destination keeps the name the device looked up; for one built from an
        // address, getHostName may do a reverse lookup.
        String target = mDestAddress.getHostName() + ":" + mDestAddress.getPort();
        String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n";
        if (mConfig.UserInfo != null) {
            request += "Proxy-Authorization: Basic " + Base64.encodeToString(
                    mConfig.UserInfo.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP) + "\r\n";
        }
        write(ByteBuffer.wrap((request + "\r\n").getBytes(Charset.forName("ISO-8859-1"))));
        // Reading starts before establishment so the proxy's reply can be read; the brother is not
        // reading yet.
        beginReceive();
    }

    @Override
    protected ByteBuffer afterReceived(ByteBuffer buffer) throws Exception {
        while (!mEstablished && buffer.hasRemaining()) {
            mResponse.append((char) (buffer.get() & 0xFF));
            if (mResponse.toString().endsWith("\r\n\r\n")) {
                // Only status 200 on HTTP/1.0 or 1.1 is accepted; for example "HTTP/1.1 407"
                // throws.
                if (!mResponse.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
                    throw new IOException("The proxy refused: " + mResponse.toString().split("\r\n")[0]);
                }
                mEstablished = true;
                onTunnelEstablished();
            }
        }
        // The buffer's position is past the reply's header, so only the bytes after it are
        // relayed; before establishment nothing remains.
        return buffer;
    }
}
