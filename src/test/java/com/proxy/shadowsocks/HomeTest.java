/*
 * Exercises the home activity under Robolectric: its first state, the drawer and its menu, row
 * recycling in the menu adapter, drawer navigation, the feedback checks, the rate dialog, state
 * kept when the screen is rebuilt, and the throttle on the foreground ad. Ads are observed by
 * capturing System.out, where each shown ad prints a line starting with "Ad shown". Posting 102 on
 * the default EventBus is the event after which the screen shows the connected ad and counts a
 * connection. Stored times in SharedPrefsUtil are rewritten to move time forward for the rate and
 * ad rules.
 */
package com.proxy.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.proxy.shadowsocks.activity.FAQActivity;
import com.proxy.shadowsocks.activity.FeedBackActivity;
import com.proxy.shadowsocks.activity.HomeActivity;
import com.proxy.shadowsocks.adapter.SnapMenuAdapter;
import com.proxy.shadowsocks.core.LocalVpnService;
import com.proxy.shadowsocks.view.RateStarDialog;
import com.proxy.shadowsocks.view.SnapMenuItem;
import com.proxy.vpn.commonlibary.SharedPrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The main screen, its drawer's actions, feedback, FAQ, the rate prompt and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The tail shared by the market and web store URLs, so either form passes the endsWith checks.
     */
    private static final String STORE_PAGE = "details?id=com.proxy.shadowsocks";
    /**
     * Holds everything printed during a test; adsShown filters the ad lines out of it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        // Replaced before the activity is built, so ads shown at startup are captured too;
        // autoflush keeps the buffer current.
        System.setOut(new PrintStream(printed, true));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        Host.finish();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void drawerItem(int position) {
        ((ListView) home.findViewById(R.id.snap_navigation_menu_list)).performItemClick(null, position, position);
    }

    private static Intent startedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The adverts shown so far, by their unit ids.
     */
    private String adsShown() {
        // Deletes every line not starting with "Ad shown"; callers count a unit id by splitting on
        // it and subtracting one from the number of parts.
        return printed.toString().replaceAll("(?m)^(?!Ad shown).*\\n?", "");
    }

    @Test
    public void startShowsTheMainScreenAndItsDrawer() {
        assertEquals(home.getString(R.string.server_name_default), text(R.id.main_conn_region_name));
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.icon_default, shadowOf(((ImageView) home.findViewById(R.id.main_conn_region_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(R.string.tap_to_connect), text(R.id.vpn_state_text));
        assertEquals(View.VISIBLE, home.findViewById(R.id.start_image).getVisibility());
        // The first start stores the install time, from which the rate prompt counts days.
        assertNotEquals(0L, SharedPrefsUtil.getLongValue("install_time", 0));

        Toolbar toolbar = home.findViewById(R.id.main_toolbar);
        // Clicks every ImageView child of the toolbar, among them the navigation button that opens
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides open as frames are drawn.
        DrawerLayout drawer = home.findViewById(R.id.main_drawer);
        // Twenty 50 ms frames give the drawer's slide one simulated second to finish.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = home.findViewById(R.id.snap_navigation_menu_list);
        // Five rows; row 0 is the apps-using-VPN entry that AppUsingVpnTest opens.
        assertEquals(5, menu.getAdapter().getCount());
        View first = menu.getAdapter().getView(0, null, menu);
        assertEquals(home.getString(R.string.apps_using_vpn), ((TextView) first.findViewById(R.id.snap_navigation_menu_item_text)).getText().toString());
    }

    @Test
    public void menuRowsKeepTheirKindWhenScrolledAndItemsDifferByText() {
        ArrayList<SnapMenuItem> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Every fourth item, at 3, 7, 11 and on, uses the no-argument constructor and is
            // expected to show no text view.
            items.add(i % 4 == 3 ? new SnapMenuItem() : new SnapMenuItem(R.drawable.ic_faq, "row " + i));
        }
        SnapMenuAdapter adapter = new SnapMenuAdapter(home);
        adapter.setData(items);
        ListView menu = new ListView(home);
        menu.setAdapter(adapter);
        // A fixed 300 by 400 list shows only some of the 30 rows, so scrolling must recycle views.
        menu.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 300, 400);
        // Twenty 35-pixel scrolls, 700 pixels in all; after each, every visible child must match
        // the item at its position.
        for (int step = 0; step < 20; step++) {
            menu.scrollListBy(35);
            for (int c = 0; c < menu.getChildCount(); c++) {
                SnapMenuItem item = items.get(menu.getFirstVisiblePosition() + c);
                TextView text = menu.getChildAt(c).findViewById(R.id.snap_navigation_menu_item_text);
                assertEquals(item.getItemText(), text == null ? null : text.getText().toString());
            }
        }
        // Items with different text must not be equal.
        assertNotEquals(items.get(0), items.get(1));
    }

    @Test
    public void drawerItemsOpenTheStoreShareFeedbackAndFaq() {
        // Drawer rows 1 to 4 open the store, share, feedback and FAQ in turn.
        drawerItem(1);
        // The store intent starts from the application context, so it is read from the application
        // shadow.
        Intent store = startedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(STORE_PAGE));

        drawerItem(2);
        // Share starts from the activity, so its chooser is read from the activity shadow, with
        // the share intent inside it.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_PAGE));

        drawerItem(3);
        Host.startedActivity(FeedBackActivity.class);

        drawerItem(4);
        FAQActivity faq = Host.startedActivity(FAQActivity.class);
        ExpandableListView questions = faq.findViewById(R.id.faq_list);
        // Group indexes are zero-based, so group 1 is the second question.
        assertEquals(5, questions.getExpandableListAdapter().getGroupCount());
        assertEquals("Is Proxy VPN free?", questions.getExpandableListAdapter().getGroup(1));
        assertTrue(questions.expandGroup(4));
        assertEquals("No, Proxy VPN keeps no logs of your traffic.", questions.getExpandableListAdapter().getChild(4, 0));
    }

    @Test
    public void feedbackNeedsSomethingToSendAndANetwork() {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Submitting with nothing entered only shows a toast.
        shadowOf(feedback).clickMenuItem(R.id.feedback_submit);
        assertEquals(feedback.getString(R.string.feedback_toast_no_message), ShadowToast.getTextOfLatestToast());

        feedback.findViewById(R.id.feed_snap_email).performClick();
        assertEquals("mailto:feedback@example.com", shadowOf(feedback).getNextStartedActivity().getDataString());

        ((TextView) feedback.findViewById(R.id.feed_problem_message)).setText("slow at night");
        shadowOf(feedback).clickMenuItem(R.id.feedback_submit);
        assertEquals(feedback.getString(R.string.feedback_toast_thank), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        feedback.findViewById(R.id.feed_problem_group_q2).performClick();
        // A chosen problem with no active network gives the required toast and keeps the screen
        // open.
        shadowOf((ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(feedback).clickMenuItem(R.id.feedback_submit);
        assertEquals(feedback.getString(R.string.feedback_toast_required), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    private RateStarDialog connectedShowsRateDialog() {
        EventBus.getDefault().post(102);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateStarDialog);
        RateStarDialog dialog = (RateStarDialog) ShadowDialog.getLatestDialog();
        dialog.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return dialog;
    }

    @Test
    public void secondConnectionAsksForARatingAndFiveStarsStopTheAsking() {
        EventBus.getDefault().post(102);
        // The first connection shows the connected ad but no rating dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(adsShown().contains("Ad shown: YOUR_CONNECTED_AD_UNIT_ID"));

        RateStarDialog dialog = connectedShowsRateDialog();
        // The ad output before rating, to check that a low rating shows no further ad.
        String ads = adsShown();
        // Three stars thank the user and close the dialog within a simulated second.
        dialog.findViewById(R.id.iv_score3).performClick();
        assertEquals(home.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertEquals(ads, adsShown());

        // Two days after install, the next connection asks again.
        SharedPrefsUtil.putLongValue("install_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L - 1000);
        dialog = connectedShowsRateDialog();
        dialog.findViewById(R.id.iv_score5).performClick();
        // Five stars open the store page.
        assertTrue(startedIntent().getDataString().endsWith(STORE_PAGE));

        SharedPrefsUtil.putLongValue("install_time", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L - 1000);
        // Clears the last dialog, so that null below means this connection showed none: after five
        // stars, even four days after install no dialog appears.
        ShadowDialog.reset();
        EventBus.getDefault().post(102);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void screenMadeAgainWhileConnectedShowsTheSameConnection() {
        EventBus.getDefault().post(102);
        // Marks the service as running, so the rebuilt screen reads the connected state.
        LocalVpnService.IsRunning = true;
        long base = ((Chronometer) home.findViewById(R.id.timer)).getBase();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        ShadowToast.reset();
        // After 65 simulated seconds a fresh activity must show the connected text with the same
        // chronometer base, and must not count, toast or show the connected ad again.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.connected), text(R.id.vpn_state_text));
        assertEquals(base, ((Chronometer) home.findViewById(R.id.timer)).getBase());
        assertEquals(1, SharedPrefsUtil.getIntValue("connect_number", 0));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, adsShown().split("YOUR_CONNECTED_AD_UNIT_ID").length - 1);
    }

    @Test
    public void foregroundAdAtMostEveryTwentySeconds() {
        // Starting the activity shows the foreground ad once.
        assertEquals(1, adsShown().split("YOUR_RELIVE_AD_UNIT_ID").length - 1);
        // An immediate return to the foreground shows no second one.
        controller.pause().stop().restart().resume();
        assertEquals(1, adsShown().split("YOUR_RELIVE_AD_UNIT_ID").length - 1);

        // Moving the last show 21 seconds back, past the 20-second gap, lets the next resume show
        // it again.
        SharedPrefsUtil.putLongValue("relive_ad_show_time", System.currentTimeMillis() - 21000);
        controller.pause().stop().restart().resume();
        assertEquals(2, adsShown().split("YOUR_RELIVE_AD_UNIT_ID").length - 1);
    }
}
