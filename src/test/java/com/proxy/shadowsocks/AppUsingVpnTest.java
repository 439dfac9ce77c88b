/*
 * Checks the per-app VPN screen under Robolectric: it installs three fake packages, opens the
 * screen from the home drawer, toggles switches and leaves with back. Connecting goes through
 * Host, which grants the VPN permission and hands the service start to LocalVpnService. The test
 * then polls the builder shadow's allowed applications. Host.finish in tearDown stops the VPN and
 * clears the app's singletons.
 */
package com.proxy.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.proxy.shadowsocks.activity.AppUsingVpnActivity;
import com.proxy.shadowsocks.activity.HomeActivity;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.host.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Apps using the VPN: the choice, its storage and the restart that applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUsingVpnTest {
    /**
     * Kept by openScreen so the test can press connect on the home screen that opened the list.
     */
    private HomeActivity home;

    @After
    public void tearDown() throws Exception {
        Host.finish();
    }

    private AppUsingVpnActivity openScreen() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.snap_navigation_menu_list)).performItemClick(null, 0, 0);
        // The list screen is built from the intent the home screen started when drawer row 0 was
        // clicked.
        return Host.startedActivity(AppUsingVpnActivity.class);
    }

    /**
     * The switch in the row that shows LABEL.
     */
    private static Switch appSwitch(AppUsingVpnActivity screen, String label) {
        ListView list = screen.findViewById(R.id.app_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.app_label)).getText().toString())) {
                return row.findViewById(R.id.app_switch);
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void chosenAppsAloneUseTheVpnAfterARestart() throws Exception {
        // Each package name comes from its label, so Chat becomes com.example.chat, the name the
        // allowed-application checks expect.
        for (String name : new String[]{"Mail", "Maps", "Chat"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example." + name.toLowerCase();
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.nonLocalizedLabel = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        AppUsingVpnActivity screen = openScreen();
        appSwitch(screen, "Chat").performClick();
        // With the VPN off, leaving after a change finishes the screen without any dialog.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        home.findViewById(R.id.connect).performClick();
        Host.grantVpn(home);
        // Once the service has started, only the chosen app reaches the VPN builder.
        Host.until(() -> ShadowVpnBuilder.allowedApplications.equals(Arrays.asList("com.example.chat")));
        screen = openScreen();
        appSwitch(screen, "Mail").performClick();
        appSwitch(screen, "Maps").performClick();
        appSwitch(screen, "Chat").performClick();
        screen.onBackPressed();
        // While connected, a change brings up a dialog; its negative button restarts the VPN,
        // whose service start is then handed over again.
        ShadowDialog.getLatestDialog().findViewById(R.id.snap_alert_negative_button).performClick();
        assertTrue(screen.isFinishing());
        Host.startedVpnService();
        Host.until(() -> ShadowVpnBuilder.allowedApplications.equals(Arrays.asList("com.example.mail", "com.example.maps"))
                && LocalVpnService.IsRunning);
        // The restart replaces the tun device and does not add a second one.
        assertEquals(1, Host.tunDevices());

        // A new start of the app reads the stored choice; "later" leaves the VPN as it is.
        screen = openScreen();
        assertTrue(appSwitch(screen, "Mail").isChecked());
        assertTrue(appSwitch(screen, "Maps").isChecked());
        appSwitch(screen, "Maps").performClick();
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.snap_alert_positive_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
