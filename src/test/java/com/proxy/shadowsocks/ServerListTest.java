package com.proxy.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.proxy.shadowsocks.activity.HomeActivity;
import com.proxy.shadowsocks.activity.ServerListActivity;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.utils.ServerManager;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The server list, fetched from the stand-in server-list server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private HomeActivity home;

    @BeforeClass
    public static void startListServer() throws Exception {
        Host.start("serverlist", "/usr/bin/python3", "-m", "http.server", "8099", "--bind", "127.0.0.1",
                "--directory", "stubs/server-list");
        Host.until(() -> Host.isListening("127.0.0.1", 8099));
    }

    private static int fetches() {
        return Host.log("serverlist").split("GET /getServerList").length - 1;
    }

    private ServerListActivity openList() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.main_conn_group).performClick();
        return Host.startedActivity(ServerListActivity.class);
    }

    private static View row(ServerListActivity list, int position) {
        ListView listView = list.findViewById(R.id.list_view);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.server_name)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        Host.finish();
    }

    @AfterClass
    public static void stopListServer() throws Exception {
        Host.stopServers();
    }

    @Test
    public void startFetchesOnlyWhenOlderThanSixHours() throws Exception {
        Host.until(() -> !SharedPrefsUtil.getStringValue("server_data_key", "").isEmpty());
        int fetches = fetches();
        ServerManager.getInstance().getServerListData(true);
        Thread.sleep(500);
        assertEquals(fetches, fetches());

        SharedPrefsUtil.putLongValue("server_refresh_time", System.currentTimeMillis() - 6 * 3600 * 1000 - 1000);
        ServerManager.getInstance().getServerListData(true);
        Host.until(() -> fetches() == fetches + 1);
    }

    @Test
    public void listShowsServersAndTapChangesRegion() throws Exception {
        ServerListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.server_refresh);
        Host.until(() -> list.getString(R.string.refresh_success).equals(ShadowToast.getTextOfLatestToast()));

        ListView listView = list.findViewById(R.id.list_view);
        assertEquals(4, listView.getAdapter().getCount());
        assertEquals(list.getString(R.string.server_name_default), name(row(list, 0)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.selection).getVisibility());
        assertEquals("Japan", name(row(list, 1)));
        assertEquals("Germany", name(row(list, 2)));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.selection).getVisibility());
        assertNotNull(((ImageView) row(list, 2).findViewById(R.id.server_icon)).getDrawable());

        listView.performItemClick(row(list, 1), 1, 1);
        assertTrue(list.isFinishing());
        assertEquals("Japan", ((TextView) home.findViewById(R.id.main_conn_region_name)).getText().toString());
        assertEquals(R.drawable.jp, shadowOf(((ImageView) home.findViewById(R.id.main_conn_region_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("ss://aes-256-cfb:PASSWORD_PLACEHOLDER8301@127.0.0.1:8301", LocalVpnService.ProxyUrl);
    }

    @Test
    public void refreshWithServerDownFails() throws Exception {
        ServerListActivity list = openList();
        System.setProperty("serverlist.url", "http://127.0.0.1:8098/getServerList");
        list.onRefresh();
        Host.until(() -> list.getString(R.string.refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("serverlist.url", "http://127.0.0.1:8099/getServerList");
        assertEquals(4, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
