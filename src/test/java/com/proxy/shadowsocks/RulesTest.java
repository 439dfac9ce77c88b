package com.proxy.shadowsocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.proxy.shadowsocks.bean.ServerBean;
import com.proxy.shadowsocks.core.ProxyConfig;
import com.proxy.shadowsocks.tunnel.shadowsocks.AesCfbCrypt;
import com.proxy.shadowsocks.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The rules that the app rests on: the stored server list, the days since install, the proxy URL
 * and the stream cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void serverListParsesOrGivesNothing() {
        List<ServerBean> servers = Util.getServerData("[{\"ip\":\"127.0.0.1\",\"port\":8301,\"country\":\"JP\"},"
                + "{\"ip\":\"127.0.0.2\",\"port\":8302,\"country\":\"ZZ\"}]");
        assertEquals(2, servers.size());
        assertEquals("Japan", servers.get(0).getDisplayName());
        assertEquals(8301, servers.get(0).getPort());
        assertEquals("ZZ", servers.get(1).getDisplayName());
        assertTrue(Util.getServerData("").isEmpty());
        assertTrue(Util.getServerData("[{\"ip\":\"127.0.0.1\",\"port\":1,\"country\":\"JP\"},{\"ip\":\"x\"}]").isEmpty());
    }

    @Test
    public void daysSinceInstallAreWholeDays() {
        long day = 24L * 3600 * 1000;
        assertEquals(0, Util.getDistanceTime(0, day - 1));
        assertEquals(2, Util.getDistanceTime(day, 3 * day + day / 2));
    }

    private static void assertRefused(String proxyUrl) {
        try {
            ProxyConfig.Instance.setProxyUrl(proxyUrl);
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError(proxyUrl + " was taken");
    }

    @Test
    public void proxyUrlNeedsAKnownSchemeCipherAndPort() {
        assertRefused("ss://rc4-md5:secret@127.0.0.1:8301");
        assertRefused("ss://aes-256-cfb:secret@127.0.0.1");
        assertRefused("socks5://127.0.0.1:1080");
        assertRefused("not a url");
    }

    @Test
    public void cipherStreamsAcrossAnySplit() throws Exception {
        byte[] plain = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
        AesCfbCrypt sender = new AesCfbCrypt("PASSWORD_PLACEHOLDER8301");
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        sender.encrypt(plain, 5, wire);
        byte[] rest = new byte[plain.length - 5];
        System.arraycopy(plain, 5, rest, 0, rest.length);
        wire.write(sender.encrypt(rest));
        assertEquals(16 + plain.length, wire.size());

        // The receiver gets it a byte at a time, IV included.
        AesCfbCrypt receiver = new AesCfbCrypt("PASSWORD_PLACEHOLDER8301");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte b : wire.toByteArray()) {
            receiver.decrypt(new byte[]{b}, received);
        }
        assertArrayEquals(plain, received.toByteArray());
    }
}
