package com.proxy.shadowsocks.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's VPN device (Robolectric shadow of VpnService.Builder): establish()
 * hands the service a real Linux TUN device, opened through JNA, with the addresses that the
 * service asked for. Its routes are narrowed to 198.18.0.0/15, so that only test traffic enters
 * it, and IPv6 is off on it. As on a phone, a socket that the service protects skips the device:
 * protect() marks it (SO_MARK), and the device's route stands in a table of its own that only
 * unmarked traffic consults; the rule goes when the device closes. The allowed apps are recorded,
 * not enforced. Needs root.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * What the last establish() made: the device's name and the apps allowed through it.
     */
    public static volatile String device;
    public static volatile List<String> allowedApplications = new ArrayList<>();

    private static final String TEST_ROUTE = "198.18.0.0/15";
    private static final String TABLE = "126";
    private static final int MARK = 0x7e;
    private static final int SOL_SOCKET = 1;
    private static final int SO_MARK = 36;
    private static final int IFF_TUN = 0x0001;
    private static final int IFF_NO_PI = 0x1000;
    private static final long TUNSETIFF = 0x400454caL;
    private static final int F_SETFL = 4;
    private static final int O_RDWR_NONBLOCK = 02 | 04000;

    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int ioctl(int fd, NativeLong request, byte[] ifreq);

        int fcntl(int fd, int command, int flags);

        int setsockopt(int fd, int level, int option, int[] value, int length);
    }

    /**
     * Marks a java.net socket, or a DatagramSocket, so that it skips the device.
     */
    static boolean protect(Object socket) {
        try {
            // The JDK keeps the descriptor in the socket's channel (sun.nio.ch), behind java.net's object.
            Object channel = socket instanceof DatagramSocket
                    ? field(field(socket, DatagramSocket.class, "delegate"), "dc") : field(socket, "sc");
            int fd = (Integer) field(channel, "fdVal");
            return LibC.INSTANCE.setsockopt(fd, SOL_SOCKET, SO_MARK, new int[]{MARK}, 4) == 0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        return field(object, object.getClass(), name);
    }

    private static Object field(Object object, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> applications = new ArrayList<>();
    private int mtu = 1500;
    private boolean blocking = true;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        applications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/net/tun"), ParcelFileDescriptor.MODE_READ_WRITE);
        int fd = tun.getFd();
        byte[] ifreq = new byte[40];
        ifreq[16] = (byte) (IFF_TUN | IFF_NO_PI);
        ifreq[17] = (byte) ((IFF_TUN | IFF_NO_PI) >> 8);
        if (LibC.INSTANCE.ioctl(fd, new NativeLong(TUNSETIFF), ifreq) < 0
                || !blocking && LibC.INSTANCE.fcntl(fd, F_SETFL, O_RDWR_NONBLOCK) < 0) {
            tun.close();
            throw new IOException("Could not make a TUN device (root is needed)");
        }
        String name = new String(ifreq, 0, 16, StandardCharsets.US_ASCII).trim();
        Files.write(Paths.get("/proc/sys/net/ipv6/conf", name, "disable_ipv6"), "1".getBytes());
        ip("link", "set", "dev", name, "mtu", String.valueOf(mtu), "up");
        for (String address : addresses) {
            ip("addr", "add", address, "dev", name);
        }
        ip("route", "add", TEST_ROUTE, "dev", name, "table", TABLE);
        final String[] rule = {"rule", "add", "not", "fwmark", String.valueOf(MARK), "lookup", TABLE};
        ip(rule);
        allowedApplications = new ArrayList<>(applications);
        device = name;
        return new ParcelFileDescriptor(tun) {
            @Override
            public void close() throws IOException {
                super.close();
                rule[1] = "del";
                ip(rule);
            }
        };
    }

    private static void ip(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("ip");
        for (String arg : args) command.add(arg);
        try {
            if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
                throw new IOException("Failed: " + command);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
