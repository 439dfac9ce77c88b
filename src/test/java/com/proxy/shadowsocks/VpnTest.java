package com.proxy.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.proxy.shadowsocks.activity.HomeActivity;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.utils.VpnConfig;
import com.proxy.shadowsocks.utils.VpnManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/**
 * Connect, traffic through the VPN, disconnect, and the restart on a change of server, with
 * ss-server, tinyproxy and dnsmasq on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private static final String PAGE = "hello through the VPN";
    private static final String TEST_ADDRESS = "198.18.0.10";
    private HttpServer page;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Host.startDns("localhost", TEST_ADDRESS);
        page = HttpServer.create(new InetSocketAddress(0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length());
            exchange.getResponseBody().write(PAGE.getBytes());
            exchange.close();
        });
        page.start();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Host.finish();
        Host.stopServers();
        page.stop(0);
    }

    private String stateText() {
        return ((TextView) home.findViewById(R.id.vpn_state_text)).getText().toString();
    }

    /**
     * Looks the test name up through the VPN, then fetches the page from its address.
     */
    private String fetchPage() throws Exception {
        assertEquals(TEST_ADDRESS, Host.resolve("10.8.0.1", "localhost"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + TEST_ADDRESS + ":"
                + page.getAddress().getPort() + "/").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    private void connected() throws Exception {
        Host.grantVpn(home);
        Host.until(() -> home.getString(R.string.connected).equals(stateText()));
    }

    @Test
    public void connectBrowseDisconnect() throws Exception {
        int port = Integer.parseInt(LocalVpnService.ProxyUrl.replaceAll(".*:", ""));
        Host.startShadowsocks(port);

        home.findViewById(R.id.connect).performClick();
        Host.grantVpn(home);
        assertEquals(home.getString(R.string.connecting), stateText());
        assertTrue(home.findViewById(R.id.connect).getAnimation().hasStarted());
        home.findViewById(R.id.connect).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        Host.until(() -> home.getString(R.string.connected).equals(stateText()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.timer).getVisibility());
        assertEquals(home.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());

        assertEquals(PAGE, fetchPage());
        assertTrue(Host.log("ss-" + port).contains("connect to localhost:" + page.getAddress().getPort()));

        // Back sends the app to the background; the VPN goes on.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(home.isFinishing());
        assertEquals(PAGE, fetchPage());

        home.findViewById(R.id.connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.snap_alert_positive_button).performClick();
        assertTrue(LocalVpnService.IsRunning);
        home.findViewById(R.id.connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.snap_alert_negative_button).performClick();
        Host.until(() -> home.getString(R.string.tap_to_connect).equals(stateText()));
        assertEquals(0, Host.tunDevices());
    }

    @Test
    public void addressNotLookedUpIsReachedDirectly() throws Exception {
        File site = new File("target/far");
        site.mkdirs();
        Files.write(new File(site, "index.html").toPath(), "hello from far".getBytes());
        Host.startFarHost(site);
        String rules = Host.run("ip", "rule");
        String routes = Host.run("ip", "route", "show", "table", "all");
        int port = Integer.parseInt(LocalVpnService.ProxyUrl.replaceAll(".*:", ""));
        Host.startShadowsocks(port);
        home.findViewById(R.id.connect).performClick();
        connected();

        // The device's connection enters the VPN; the local proxy server reaches the host itself.
        try (Socket socket = new Socket("198.18.200.1", 8080)) {
            socket.setSoTimeout(5000);
            assertEquals("10.8.0.2", socket.getLocalAddress().getHostAddress());
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            assertTrue(new String(socket.getInputStream().readAllBytes()).endsWith("hello from far"));
        }
        assertTrue(Host.log("far").contains("198.18.200.2 - - "));
        assertFalse(Host.log("ss-" + port).contains("198.18.200.1"));
        assertEquals(PAGE, fetchPage());
        assertTrue(Host.log("ss-" + port).contains("connect to localhost:"));

        home.findViewById(R.id.connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.snap_alert_negative_button).performClick();
        Host.until(() -> rules.equals(Host.run("ip", "rule"))
                && routes.equals(Host.run("ip", "route", "show", "table", "all")));
    }

    private static VpnConfig server(String name, String proxyUrl) {
        VpnConfig config = new VpnConfig();
        config.countryName = name;
        config.countryCode = "JP";
        config.proxyUrl = proxyUrl;
        return config;
    }

    @Test
    public void changeOfServerRestartsThroughTheNewOne() throws Exception {
        Host.start("tinyproxy", "tinyproxy", "-d", "-c", "src/test/resources/tinyproxy.conf");
        Host.until(() -> Host.isListening("127.0.0.1", 8888));
        VpnManager.getInstance().changeRegion(server("Japan", "http://127.0.0.1:8888"));
        connected();
        assertEquals(PAGE, fetchPage());
        assertTrue(Host.log("tinyproxy").contains("CONNECT localhost:" + page.getAddress().getPort()));

        // With a password, the proxy is asked with it; a wrong one is refused.
        Host.start("tinyproxy-auth", "tinyproxy", "-d", "-c", "src/test/resources/tinyproxy-auth.conf");
        Host.until(() -> Host.isListening("127.0.0.1", 8889));
        VpnManager.getInstance().changeRegion(server("Japan", "http://user:secret@127.0.0.1:8889"));
        connected();
        assertEquals(PAGE, fetchPage());
        VpnManager.getInstance().changeRegion(server("Japan", "http://user:wrong@127.0.0.1:8889"));
        connected();
        try {
            fetchPage();
            throw new AssertionError("a wrong password was taken");
        } catch (IOException expected) {
        }

        Host.startShadowsocks(8302);
        VpnManager.getInstance().changeRegion(server("Japan", "ss://aes-256-cfb:PASSWORD_PLACEHOLDER8302@127.0.0.1:8302"));
        connected();
        assertEquals(1, Host.tunDevices());
        assertEquals(PAGE, fetchPage());
        assertTrue(Host.log("ss-8302").contains("connect to localhost:"));
    }

    @Test
    public void unreadableProxyUrlFails() throws Exception {
        VpnManager.getInstance().changeRegion(server("Japan", "ss://no-password@127.0.0.1:8303"));
        Host.grantVpn(home);
        Host.until(() -> home.getString(R.string.retry).equals(stateText()));
        assertEquals(0, Host.tunDevices());
    }
}
