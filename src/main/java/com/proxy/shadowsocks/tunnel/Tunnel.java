package com.proxy.shadowsocks.tunnel;

import com.proxy.shadowsocks.core.LocalVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a relayed connection, driven by the local proxy server's selector. Its brother is
 * the other side: what one reads, the other writes. A side that cannot write all at once keeps the
 * rest and stops its brother reading until it is written.
 */
public abstract class Tunnel {
    private static final int BUFFER_SIZE = 16 * 1024;

    protected final SocketChannel mInnerChannel;
    private final Selector mSelector;
    private InetSocketAddress mServerAddress;
    protected InetSocketAddress mDestAddress;
    private Tunnel mBrotherTunnel;
    private ByteBuffer mPendingWrite;
    private boolean mCloseAfterWrite;
    private boolean mDisposed;

    /**
     * A connection already made, such as one the local proxy server accepted.
     */
    public Tunnel(SocketChannel innerChannel, Selector selector) {
        mInnerChannel = innerChannel;
        mSelector = selector;
    }

    /**
     * A connection still to be made to the given server.
     */
    public Tunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        this(SocketChannel.open(), selector);
        mInnerChannel.configureBlocking(false);
        mServerAddress = serverAddress;
    }

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        mBrotherTunnel = brotherTunnel;
    }

    /**
     * Connects to the server, for the given destination; the socket is kept out of the VPN.
     */
    public void connect(InetSocketAddress destAddress) throws Exception {
        mDestAddress = destAddress;
        if (!LocalVpnService.Instance.protect(mInnerChannel.socket())) {
            throw new IOException("The VPN could not protect the socket.");
        }
        mInnerChannel.register(mSelector, SelectionKey.OP_CONNECT, this);
        mInnerChannel.connect(mServerAddress);
    }

    public void onConnectable() throws Exception {
        if (mInnerChannel.finishConnect()) {
            onConnected();
        }
    }

    /**
     * The server is connected: a proxy tunnel makes its request here.
     */
    protected abstract void onConnected() throws Exception;

    /**
     * The far side is ready: both sides start relaying.
     */
    protected void onTunnelEstablished() throws Exception {
        beginReceive();
        mBrotherTunnel.beginReceive();
    }

    protected void beginReceive() throws IOException {
        mInnerChannel.register(mSelector, SelectionKey.OP_READ, this);
    }

    private void pauseReceive() {
        SelectionKey key = mInnerChannel.keyFor(mSelector);
        if (key != null) key.interestOps(0);
    }

    /**
     * Turns what is about to be written into what goes on the wire, such as by encrypting it.
     */
    protected ByteBuffer beforeSend(ByteBuffer buffer) throws Exception {
        return buffer;
    }

    /**
     * Turns what was read into what the brother writes, such as by decrypting it.
     */
    protected ByteBuffer afterReceived(ByteBuffer buffer) throws Exception {
        return buffer;
    }

    public void onReadable() throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        if (mInnerChannel.read(buffer) < 0) {
            pauseReceive();
            mBrotherTunnel.closeAfterWrite();
            return;
        }
        buffer.flip();
        buffer = afterReceived(buffer);
        if (buffer.hasRemaining()) {
            mBrotherTunnel.write(buffer);
        }
    }

    protected void write(ByteBuffer buffer) throws Exception {
        buffer = beforeSend(buffer);
        mInnerChannel.write(buffer);
        if (buffer.hasRemaining()) {
            mPendingWrite = buffer;
            mInnerChannel.register(mSelector, SelectionKey.OP_WRITE, this);
            if (mBrotherTunnel != null) mBrotherTunnel.pauseReceive();
        }
    }

    public void onWritable() throws Exception {
        mInnerChannel.write(mPendingWrite);
        if (!mPendingWrite.hasRemaining()) {
            mPendingWrite = null;
            if (mCloseAfterWrite) {
                dispose();
            } else {
                onTunnelEstablished();
            }
        }
    }

    private void closeAfterWrite() {
        if (mPendingWrite == null) {
            dispose();
        } else {
            mCloseAfterWrite = true;
        }
    }

    /**
     * Closes this side and its brother.
     */
    public void dispose() {
        if (!mDisposed) {
            mDisposed = true;
            try {
                mInnerChannel.close();
            } catch (IOException ignored) {
            }
            if (mBrotherTunnel != null) mBrotherTunnel.dispose();
        }
    }
}
