package com.proxy.shadowsocks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.utils.AdManager;
import com.proxy.shadowsocks.utils.ServerManager;
import com.proxy.shadowsocks.utils.VpnManager;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the outside servers on this machine's loopback, and what Android does when the
 * app starts an activity or the VPN service.
 */
public class Host {
    private static final List<Process> processes = new ArrayList<>();
    private static ServiceController<LocalVpnService> vpnService;
    private static int startId;
    private static boolean farHost;

    /**
     * Starts a server; its output goes to target/LOG.log.
     */
    public static void start(String log, String... command) throws IOException {
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/" + log + ".log")).start());
    }

    public static String log(String log) {
        try {
            return new String(Files.readAllBytes(new File("target/" + log + ".log").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    public static void startShadowsocks(int port) throws Exception {
        start("ss-" + port, "ss-server", "-s", "127.0.0.1", "-p", String.valueOf(port), "-k",
                "PASSWORD_PLACEHOLDER" + port, "-m", "aes-256-cfb", "-d", "127.0.0.1", "-v");
        until(() -> isListening("127.0.0.1", port));
    }

    /**
     * The upstream DNS server: it answers NAME with ADDRESS.
     */
    public static void startDns(String name, String address) throws Exception {
        start("dnsmasq", "dnsmasq", "-k", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53",
                "--address=/" + name + "/" + address, "--pid-file=" + new File("target/dnsmasq.pid").getAbsolutePath());
        until(() -> address.equals(resolve("127.0.0.1", name)));
    }

    /**
     * Stops the VPN and drops the app's singletons, so that the next test starts the app as a new
     * process would.
     */
    public static void finish() throws Exception {
        LocalVpnService.IsRunning = false;
        until(() -> tunDevices() == 0);
        vpnService = null;
        for (Class<?> type : new Class<?>[]{VpnManager.class, ServerManager.class, AdManager.class, EventBus.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public static void stopServers() throws Exception {
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        processes.clear();
        if (farHost) run("ip", "netns", "del", "far");
        farHost = false;
    }

    /**
     * A host outside the VPN: the network namespace "far" at 198.18.200.1, which this machine
     * reaches from 198.18.200.2 through a veth pair. It serves DIR's files on port 8080.
     */
    public static void startFarHost(File dir) throws Exception {
        farHost = true;
        run("ip", "netns", "add", "far");
        run("ip", "link", "add", "vfA", "type", "veth", "peer", "name", "vfB", "netns", "far");
        run("ip", "addr", "add", "198.18.200.2/32", "dev", "vfA");
        run("ip", "link", "set", "vfA", "up");
        run("ip", "route", "add", "198.18.200.1/32", "dev", "vfA");
        run("ip", "netns", "exec", "far", "ip", "addr", "add", "198.18.200.1/24", "dev", "vfB");
        run("ip", "netns", "exec", "far", "ip", "link", "set", "vfB", "up");
        run("ip", "netns", "exec", "far", "ip", "link", "set", "lo", "up");
        start("far", "ip", "netns", "exec", "far", "python3", "-m", "http.server", "8080",
                "--bind", "198.18.200.1", "--directory", dir.getAbsolutePath());
        until(() -> isListening("198.18.200.1", 8080));
    }

    /**
     * Runs a command and gives its output.
     */
    public static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes());
            assertTrue(command[0] + " failed: " + out, process.waitFor() == 0);
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean isListening(String address, int port) {
        try (Socket ignored = new Socket(address, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks SERVER:53 for NAME's IPv4 address; null when it gives none.
     */
    public static String resolve(String server, String name) {
        ByteBuffer query = ByteBuffer.allocate(512).putShort((short) 0x1234).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            query.put((byte) label.length()).put(label.getBytes());
        }
        query.put((byte) 0).putShort((short) 1).putShort((short) 1);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            socket.send(new DatagramPacket(query.array(), query.position(), InetAddress.getByName(server), 53));
            byte[] answer = new byte[512];
            DatagramPacket response = new DatagramPacket(answer, answer.length);
            socket.receive(response);
            // One answer that points at the question's name: its address is the last four bytes.
            if (ByteBuffer.wrap(answer).getShort(6) != 1) return null;
            int end = response.getLength();
            return (answer[end - 4] & 0xFF) + "." + (answer[end - 3] & 0xFF) + "." + (answer[end - 2] & 0xFF) + "." + (answer[end - 1] & 0xFF);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs the main looper, once there is one, until the condition holds; fails after 15 seconds.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (Looper.getMainLooper() != null) shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", false);
    }

    /**
     * Opens the activity that was started last (of the given type), as Android would.
     */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Hands the service start that the app asked for to LocalVpnService, one instance as on a
     * phone.
     */
    public static void startedVpnService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no service started", intent != null);
        if (vpnService == null) {
            vpnService = Robolectric.buildService(LocalVpnService.class, intent).create();
        }
        vpnService.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The user grants the VPN permission that ACTIVITY asked for.
     */
    public static void grantVpn(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        startedVpnService();
    }

    public static int tunDevices() {
        String out = run("ip", "-o", "link", "show", "type", "tun");
        return out.isEmpty() ? 0 : out.trim().split("\n").length;
    }
}
