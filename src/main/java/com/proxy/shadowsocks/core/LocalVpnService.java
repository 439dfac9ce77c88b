/*
 * Runs the VPN on a thread per start, and a newer start ends the older loop. The packet loop reads
 * IPv4 packets from the VPN device. It rewrites TCP packets, keyed in mSessions by the device's
 * port, so that TcpProxyServer receives them as if from the remote end. It forwards port-53 UDP
 * queries on short threads and writes the answers back. Names seen in answers go into mDnsNames,
 * so a later session can hand the proxy server a host name instead of an address. The loop and the
 * DNS threads share the output stream through writePacket's lock.
 */
package com.proxy.shadowsocks.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.proxy.shadowsocks.R;

import org.greenrobot.eventbus.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VPN: it sets up the device through ProxyUrl's server, redirects the device's TCP
 * connections to the local proxy server (NAT, by the device's port) and answers DNS queries from
 * the upstream DNS server, remembering the names of the addresses they give. Its state goes out
 * as VpnState codes on the default EventBus. Clearing IsRunning stops it.
 */
public class LocalVpnService extends VpnService {
    /**
     * Set in onCreate; tunnels use it to protect their sockets.
     */
    public static LocalVpnService Instance;
    /**
     * Read only when a VPN starts; a later change applies at the next start.
     */
    public static volatile String ProxyUrl;
    public static volatile boolean IsRunning = false;

    /**
     * The upstream DNS server, a setting; a public resolver by default.
     */
    private static final String DNS_SERVER = System.getProperty("vpn.dns", "8.8.8.8");
    private static final String VPN_ADDRESS = "10.8.0.2";
    private static final String VPN_DNS = "10.8.0.1";
    /**
     * Also the size of the read buffer, so a whole packet fits in one read.
     */
    private static final int MTU = 1500;

    private volatile Thread mVpnThread;
    private FileOutputStream mVpnOutput;
    private TcpProxyServer mTcpProxyServer;
    private int mLocalIp;
    /**
     * NAT sessions keyed by the device's source port. TcpProxyServer reads them on its own thread,
     * hence the concurrent map.
     */
    private final Map<Integer, NatSession> mSessions = new ConcurrentHashMap<>();
    /**
     * Host names keyed by IPv4 address as an int, written by DNS threads and read by the packet
     * loop.
     */
    private final Map<Integer, String> mDnsNames = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart clears IsRunning and starts again at once: the new VPN waits for the running
        // one to end.
        final Thread previous = mVpnThread;
        mVpnThread = new Thread("VPNServiceThread") {
            @Override
            public void run() {
                try {
                    // Waiting lets the older loop close its interface and stop its proxy server
                    // before this one sets up. The older loop ends because isCurrent no longer
                    // matches it.
                    if (previous != null) previous.join();
                } catch (InterruptedException e) {
                    // Interrupted while waiting: this start gives up without posting any state.
                    return;
                }
                runVpn(startId);
            }
        };
        mVpnThread.start();
        return START_NOT_STICKY;
    }

    private boolean isCurrent() {
        // Both checks are needed: a stopped VPN ends on IsRunning, and a replaced one ends because
        // mVpnThread now names the newer thread.
        return IsRunning && mVpnThread == Thread.currentThread();
    }

    private void runVpn(int startId) {
        IsRunning = true;
        boolean connected = false;
        ParcelFileDescriptor vpnInterface = null;
        try {
            // A bad or unknown ProxyUrl throws here, which ends in VPN_FAILED.
            ProxyConfig.Instance.setProxyUrl(ProxyUrl);
            vpnInterface = establishVPN();
            if (vpnInterface == null) {
                throw new IOException("The VPN could not be set up.");
            }
            InetAddress vpnAddress = InetAddress.getByName(VPN_ADDRESS);
            mLocalIp = ByteBuffer.wrap(vpnAddress.getAddress()).getInt();
            // Sessions of an earlier VPN are dropped, since the new proxy server listens on a new
            // port.
            mSessions.clear();
            mTcpProxyServer = new TcpProxyServer(vpnAddress, mSessions);
            FileChannel input = new FileInputStream(vpnInterface.getFileDescriptor()).getChannel();
            mVpnOutput = new FileOutputStream(vpnInterface.getFileDescriptor());
            EventBus.getDefault().post(VpnState.VPN_CONNECTED);
            // Set only after the connect is posted, so the finally block reports DISCONNECTED
            // rather than FAILED.
            connected = true;

            ByteBuffer packet = ByteBuffer.allocate(MTU);
            while (isCurrent()) {
                packet.clear();
                int size = input.read(packet);
                if (size > 0) {
                    onIPPacketReceived(packet);
                } else {
                    // Nothing to read: the device does not block, so the loop sees a stop soon.
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mTcpProxyServer != null) mTcpProxyServer.stop();
            mTcpProxyServer = null;
            try {
                if (vpnInterface != null) vpnInterface.close();
            } catch (IOException ignored) {
            }
            // Only the current thread reports and stops, so a replaced loop does not clear
            // IsRunning for its successor.
            if (mVpnThread == Thread.currentThread()) {
                IsRunning = false;
                EventBus.getDefault().post(connected ? VpnState.VPN_DISCONNECTED : VpnState.VPN_FAILED);
                // stopSelf with a start id stops the service only if that id is the latest start.
                stopSelf(startId);
            }
        }
    }

    private ParcelFileDescriptor establishVPN() {
        Builder builder = new Builder();
        builder.setMtu(MTU);
        builder.addAddress(VPN_ADDRESS, 24);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer(VPN_DNS);
        // With apps chosen, only they use the VPN; otherwise all apps do.
        if (AppProxyManager.isLollipopOrAbove && AppProxyManager.Instance != null) {
            for (AppInfo app : AppProxyManager.Instance.proxyAppInfo) {
                try {
                    builder.addAllowedApplication(app.getPkgName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setBlocking(false);
        }
        builder.setSession(getString(R.string.app_name));
        return builder.establish();
    }

    private void onIPPacketReceived(ByteBuffer packet) throws IOException {
        byte[] data = packet.array();
        // Only IPv4 is handled: the version is the high nibble of byte 0, and other packets are
        // dropped.
        if ((data[0] >> 4 & 0xF) != 4) return;
        // The header length counts 32-bit words; for example 0x45 gives 5 * 4 = 20 bytes.
        int headerLength = (data[0] & 0xF) * 4;
        int length = packet.getShort(2) & 0xFFFF;
        // Protocol byte 9: 6 is TCP and 17 is UDP. Only UDP to port 53 is answered; all else is
        // dropped.
        if (data[9] == 6) {
            onTcpPacket(packet, headerLength, length);
        } else if (data[9] == 17 && (packet.getShort(headerLength + 2) & 0xFFFF) == 53) {
            onDnsQuery(packet, headerLength, length);
        }
    }

    /**
     * The device's packets go to the local proxy server as if they came from the remote end; the
     * proxy server's answers go back to the device as if they came from the remote end.
     */
    private void onTcpPacket(ByteBuffer packet, int headerLength, int length) throws IOException {
        int sourcePort = packet.getShort(headerLength) & 0xFFFF;
        int destPort = packet.getShort(headerLength + 2) & 0xFFFF;
        int remoteIp;
        // From the proxy server's port means a reply on its way back; its destination port is the
        // device's port, which keys the session.
        if (sourcePort == mTcpProxyServer.Port) {
            NatSession session = mSessions.get(destPort);
            if (session == null) return;
            remoteIp = session.RemoteIP;
            // The remote port is put back as the source, so the device sees the reply come from
            // where it connected.
            packet.putShort(headerLength, session.RemotePort);
        } else {
            remoteIp = packet.getInt(16);
            NatSession session = mSessions.get(sourcePort);
            // A reused device port with a new destination replaces the old session.
            if (session == null || session.RemoteIP != remoteIp || (session.RemotePort & 0xFFFF) != destPort) {
                session = new NatSession();
                session.RemoteIP = remoteIp;
                session.RemotePort = (short) destPort;
                // Null when the address was not looked up through the VPN; the proxy server then
                // connects by address.
                session.RemoteHost = mDnsNames.get(remoteIp);
                mSessions.put(sourcePort, session);
            }
            packet.putShort(headerLength + 2, (short) mTcpProxyServer.Port);
        }
        packet.putInt(12, remoteIp);
        // One rewrite serves both directions, because the device and the proxy server share the
        // VPN address: the packet appears to come from the remote end and goes to the VPN address.
        packet.putInt(16, mLocalIp);
        packet.putShort(10, (short) 0);
        // The field is zeroed first so the header's sum does not include its old checksum.
        packet.putShort(10, checksum(sum(packet, 0, headerLength)));
        packet.putShort(headerLength + 16, (short) 0);
        // The TCP checksum covers a pseudo-header plus the segment. The pseudo-header is both
        // addresses (8 bytes from offset 12), protocol 6 and the TCP length. For example, with a
        // 20-byte IP header and a total of 60, the TCP length is 40.
        packet.putShort(headerLength + 16, checksum(sum(packet, 12, 8) + 6 + (length - headerLength)
                + sum(packet, headerLength, length - headerLength)));
        writePacket(packet.array(), length);
    }

    private static long sum(ByteBuffer packet, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Adds big-endian 16-bit words; an odd last byte is padded with zero as the low byte.
            sum += (packet.get(offset + i) & 0xFF) << 8 | (i + 1 < length ? packet.get(offset + i + 1) & 0xFF : 0);
        }
        return sum;
    }

    private static short checksum(long sum) {
        while (sum >> 16 != 0) {
            // Folds carries back in; for example 0x1FFFE becomes 0xFFFF, whose complement is 0.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    private void writePacket(byte[] data, int length) throws IOException {
        // The packet loop and the DNS threads both write; the lock keeps each packet whole on the
        // device.
        synchronized (this) {
            mVpnOutput.write(data, 0, length);
        }
    }

    /**
     * Forwards the query to the upstream DNS server and hands its answer back to the device as
     * if the VPN's DNS server had given it.
     */
    private void onDnsQuery(ByteBuffer packet, int headerLength, int length) {
        // The DNS address the device asked; it becomes the answer's source.
        final int serverIp = packet.getInt(16);
        final int clientPort = packet.getShort(headerLength) & 0xFFFF;
        // The DNS message after the 8-byte UDP header.
        final byte[] query = new byte[length - headerLength - 8];
        System.arraycopy(packet.array(), headerLength + 8, query, 0, query.length);
        new Thread("DnsQuery") {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // Protected so the query leaves through the real network instead of coming
                    // back into the VPN.
                    protect(socket);
                    socket.setSoTimeout(5000);
                    socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(DNS_SERVER), 53));
                    ByteBuffer answer = ByteBuffer.allocate(MTU);
                    // Received 28 bytes in, leaving room for the 20-byte IP header and the 8-byte
                    // UDP header built in front of it.
                    DatagramPacket response = new DatagramPacket(answer.array(), 28, MTU - 28);
                    socket.receive(response);
                    rememberNames(answer, 28, response.getLength());
                    int length = 28 + response.getLength();
                    // 0x45 is IPv4 with a 20-byte header, TTL 64 and protocol 17; the other header
                    // bytes stay zero from allocate.
                    answer.put(0, (byte) 0x45).putShort(2, (short) length).put(8, (byte) 64).put(9, (byte) 17);
                    answer.putInt(12, serverIp).putInt(16, mLocalIp);
                    answer.putShort(10, checksum(sum(answer, 0, 20)));
                    // The UDP checksum is left 0: none.
                    answer.putShort(20, (short) 53).putShort(22, (short) clientPort).putShort(24, (short) (length - 20));
                    writePacket(answer.array(), length);
                } catch (IOException e) {
                    // No answer: the device asks again.
                } finally {
                    if (socket != null) socket.close();
                }
            }
        }.start();
    }

    /**
     * Remembers the IPv4 addresses of a DNS answer under the name that was asked.
     */
    private void rememberNames(ByteBuffer answer, int offset, int length) {
        try {
            StringBuilder name = new StringBuilder();
            // The question name follows the 12-byte DNS header as length-prefixed labels ending in
            // a zero byte.
            int position = offset + 12;
            for (int label; (label = answer.get(position++) & 0xFF) > 0; position += label) {
                if (name.length() > 0) name.append('.');
                name.append(new String(answer.array(), position, label, Charset.forName("ISO-8859-1")));
            }
            // Skips the question's type and class.
            position += 4;
            // The answer count is at bytes 6 and 7 of the DNS header.
            for (int count = answer.getShort(offset + 6) & 0xFFFF; count > 0 && position < offset + length; count--) {
                // Skips the answer's name: labels until a zero byte or a two-byte pointer marked
                // by the top bits 11.
                while ((answer.get(position) & 0xFF) != 0 && (answer.get(position) & 0xC0) != 0xC0) {
                    position += (answer.get(position) & 0xFF) + 1;
                }
                position += (answer.get(position) & 0xC0) == 0xC0 ? 2 : 1;
                int dataLength = answer.getShort(position + 8) & 0xFFFF;
                // Type 1 with 4 bytes of data is an IPv4 address. Each such address is stored
                // under the asked name, even behind an alias; other records are skipped by their
                // length.
                if (answer.getShort(position) == 1 && dataLength == 4) {
                    mDnsNames.put(answer.getInt(position + 10), name.toString());
                }
                // Type, class, TTL and data length take 10 bytes before the data.
                position += 10 + dataLength;
            }
        } catch (IndexOutOfBoundsException e) {
            // A malformed answer: what was read before stays remembered.
        }
    }
}
