/*
 * Tests the home screen's ad-driven time controls: the +1 h and +2 h buttons, their cooldowns
 * shown on the "ssz" broadcast, and the ad flow after a connect that ends in ExtendTimeDialog. Its
 * static helpers (idle, store, broadcast, readyToConnect, connect, attachTunnel, closeTunnels) are
 * also used by HomeConnectTest. Time moves only when the main looper is idled, so each step is
 * followed by idle. Every VPN start needs a tunnel attached beforehand, and those tunnels are
 * collected in tunnels and closed after every test.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.dialog.CountdownDialog;
import com.mellevex.tibeiv.dialog.ExtendTimeDialog;
import com.mellevex.tibeiv.dialog.TitleDialog;
import com.mellevex.tibeiv.lbof.BannerAdView;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.proxy.ShadowVpnBuilder;
import com.mellevex.tibeiv.stub.ApiServer;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class HomeAdsTest {
    static final long HOUR = 3600_000L;

    /**
     * Advances the simulated main-looper clock by ms and runs what falls due; idle(0) runs only
     * work already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the stored config, applies the change, saves it and returns the saved object so
     * callers can read back what they set.
     */
    static AppConfig store(java.util.function.Consumer<AppConfig> change) {
        AppConfig config = ConfigStore.getConfig();
        change.accept(config);
        ConfigStore.saveConfig(config);
        return config;
    }

    /**
     * The intent is limited to the app's own package, and idle(0) delivers it to receivers running
     * on the main thread before the caller asserts.
     */
    static void broadcast(HomeActivity home, String action) {
        home.sendBroadcast(new Intent(action).setPackage(home.getPackageName()));
        idle(0);
    }

    @Test
    public void addHourButtonsExtendTheSessionAndCoolDownFromTheThirdShow() {
        TestHost.hostVpnService();
        // The session end is set one hour ahead and kept as end for the check after +1 h.
        long end = store(c -> {
            c.setAddHourEnabled(1);
            c.setIntervalMs(System.currentTimeMillis() + HOUR);
        }).getIntervalMs();
        HomeActivity home = TestHost.open(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_1_hour).getVisibility());

        // +1 hour: once the interstitial is ready the end moves 1 h; the dialog's button shows the ad (a counted show).
        home.findViewById(R.id.add_1_hour).performClick();
        // 2.5 s of looper time lets the interstitial load; only then does the end move and
        // TitleDialog open.
        idle(2500);
        Dialog title = ShadowDialog.getLatestDialog();
        assertTrue(title instanceof TitleDialog && title.isShowing());
        assertEquals(home.getString(R.string.time_added_title), ((TextView) title.findViewById(R.id.add_time_title)).getText().toString());
        // Example: end = now + 1 h becomes now + 2 h.
        assertEquals(end + HOUR, ConfigStore.getConfig().getIntervalMs());
        title.findViewById(R.id.got_it).performClick();
        assertFalse(title.isShowing());
        // The count is 1 after got_it, which shows the ad shown by the dialog's button is counted.
        assertEquals(1, ConfigStore.getConfig().getShowCount());
        assertEquals(System.currentTimeMillis(), ConfigStore.getConfig().getAddOneHourTime(), 1000);

        // +2 hours: the countdown counts the time left down; closing it earns nothing, showing the ad adds 2 h.
        for (int viewId : new int[]{R.id.ic_close, R.id.got_it}) {
            // The extra 900 ms keeps the remaining time at 02:00:00 rather than 01:59:59 after the
            // click and the 2.5 s idle.
            long sessionEnd = store(c -> c.setIntervalMs(System.currentTimeMillis() + 2 * HOUR + 900)).getIntervalMs();
            home.findViewById(R.id.add_2_hour).performClick();
            idle(2500);
            Dialog countdown = ShadowDialog.getLatestDialog();
            assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
            assertEquals("02:00:00", ((TextView) countdown.findViewById(R.id.leave_time)).getText().toString());
            // A new end 30.9 s ahead and one more second idled must show 00:00:30, so the dialog
            // rereads the stored end while it runs.
            store(c -> c.setIntervalMs(System.currentTimeMillis() + 30_900));
            idle(1000);
            assertEquals("00:00:30", ((TextView) countdown.findViewById(R.id.leave_time)).getText().toString());
            // Restores the end so the earned time is compared against a known value.
            store(c -> c.setIntervalMs(sessionEnd));
            countdown.findViewById(viewId).performClick();
            idle(0);
            assertFalse(countdown.isShowing());
            // ic_close adds nothing; got_it adds exactly 2 h, e.g. sessionEnd + 7,200,000 ms.
            assertEquals(sessionEnd + (viewId == R.id.got_it ? 2 * HOUR : 0), ConfigStore.getConfig().getIntervalMs());
        }
        // Only the got_it round of the +2 h loop counted a show, taking the count from 1 to 2.
        assertEquals(2, ConfigStore.getConfig().getShowCount());
        assertEquals(System.currentTimeMillis(), ConfigStore.getConfig().getLastShowTime(), 1000);

        // The speed broadcast shows the cooldowns from the third counted show on, until they pass.
        for (int shows : new int[]{2, 3}) {
            store(c -> {
                c.setShowCount(shows);
                c.setAddOneHourCooldown(600);
                c.setAddTwoHourCooldown(900);
                // Both times are 3 s in the past, so 600 s and 900 s cooldowns leave 597 and 897
                // seconds, the hints checked below.
                c.setAddOneHourTime(System.currentTimeMillis() - 3000);
                c.setLastShowTime(System.currentTimeMillis() - 3000);
            });
            broadcast(home, "ssz");
            boolean cooling = shows == 3;
            assertEquals(!cooling, home.findViewById(R.id.add_1_hour).isEnabled());
            assertEquals(!cooling, home.findViewById(R.id.add_2_hour).isEnabled());
            assertEquals(cooling ? View.VISIBLE : View.GONE, home.findViewById(R.id.add_1_hour_hint_root).getVisibility());
            assertEquals(cooling ? View.VISIBLE : View.GONE, home.findViewById(R.id.add_2_hour_hint_root).getVisibility());
        }
        assertEquals("597", ((TextView) home.findViewById(R.id.add_1_hour_hint)).getText().toString());
        assertEquals("897", ((TextView) home.findViewById(R.id.add_2_hour_hint)).getText().toString());
        // Moving each start back by its full cooldown (600 s from the +1 h time, 900 s from the
        // last show) ends both, so the buttons enable again.
        store(c -> {
            c.setAddOneHourTime(System.currentTimeMillis() - 600_000);
            c.setLastShowTime(System.currentTimeMillis() - 900_000);
        });
        broadcast(home, "ssz");
        assertTrue(home.findViewById(R.id.add_1_hour).isEnabled());
        assertTrue(home.findViewById(R.id.add_2_hour).isEnabled());
    }

    @Test
    public void afterConnectBannerAndAdEndInExtendTimeDialog() throws Exception {
        readyToConnect();
        // Priority 1 puts AdMob first for the banner and the ads.
        store(c -> c.setAdPriority(1));
        HomeActivity home = TestHost.open(HomeActivity.class);
        BannerAdView banner = home.findViewById(R.id.bannerAd);

        // useRewardedAd 1 takes the rewarded ad (not a counted show), any other value the
        // interstitial (shown at once, counted); both end in ExtendTimeDialog, whose get_1_hour
        // earns 2 h through a rewarded ad and whose get_later closes it.
        for (int rewarded : new int[]{1, 0}) {
            int shows = store(c -> c.setUseRewardedAd(rewarded)).getShowCount();
            connect(home);
            // The banner gets its ad view once the connect completes.
            assertEquals(1, banner.getChildCount());
            idle(2500);
            Dialog extend = ShadowDialog.getLatestDialog();
            assertTrue(extend instanceof ExtendTimeDialog && extend.isShowing());
            // Example: rewarded 1 leaves the count unchanged; 0 adds one for the interstitial
            // shown at once.
            assertEquals(shows + 1 - rewarded, ConfigStore.getConfig().getShowCount());
            long end = ConfigStore.getConfig().getIntervalMs();
            extend.findViewById(rewarded == 1 ? R.id.get_1_hour : R.id.get_later).performClick();
            assertFalse(extend.isShowing());
            if (rewarded == 1) {
                idle(2500);
                Dialog countdown = ShadowDialog.getLatestDialog();
                assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
                countdown.findViewById(R.id.got_it).performClick();
                idle(0);
            }
            // Rewarded 1 adds 2 h through the countdown's got_it; get_later leaves the end
            // unchanged.
            assertEquals(end + rewarded * 2 * HOUR, ConfigStore.getConfig().getIntervalMs());
            // Each round disconnects and waits, so the next connect starts from the stopped state.
            home.findViewById(R.id.tap_to_stop).performClick();
            TestHost.waitFor(() -> !connected(home));
        }

        // With stopOnNoReward 1, no rewarded ad stops the VPN again.
        store(c -> {
            c.setUseRewardedAd(1);
            c.setStopOnNoReward(1);
        });
        // With both networks unable to fill, no rewarded ad can load.
        MobileAds.noFill = AudienceNetworkAds.noFill = true;
        connect(home);
        idle(2500);
        // Both the screen and the hosted service must stop, not just the connected area hide.
        TestHost.waitFor(() -> !connected(home) && !TestHost.hostVpnService().isRunning());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExtendTimeDialog && ShadowDialog.getLatestDialog().isShowing());

        // A connect from the server list ends the same way on Home.
        MobileAds.noFill = AudienceNetworkAds.noFill = false;
        ServerListAltActivity list = TestHost.open(ServerListAltActivity.class);
        ExpandableListView groups = list.findViewById(R.id.recycler_view);
        // The server list fills asynchronously, so this waits until the clicked child exists.
        TestHost.waitFor(() -> groups.getChildCount() > 1);
        // The click starts the VPN service, which needs a tunnel attached beforehand.
        attachTunnel();
        groups.getChildAt(1).performClick();
        TestHost.waitFor(() -> connected(home));
        idle(2500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExtendTimeDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** What a connect needs: the API replacement, the hosted VPN service and the VPN permission. */
    static ApiServer readyToConnect() throws Exception {
        ApiServer api = TestHost.startApi();
        TestHost.hostVpnService();
        // A null prepare result means no consent intent is needed, so a connect runs without a
        // permission screen.
        ShadowVpnService.setPrepareResult(null);
        return api;
    }

    /** Connects from Home's tap_to_open and waits for the connected area. */
    static void connect(HomeActivity home) throws Exception {
        // The tunnel must be attached before the click, because each start of the VPN service
        // takes the next attached interface.
        attachTunnel();
        home.findViewById(R.id.tap_to_open).performClick();
        TestHost.waitFor(() -> connected(home));
    }

    /** The interfaces the VPN service got; the test keeps their other ends open while it runs. */
    static final List<SocketChannel> tunnels = new ArrayList<>();

    /** Hands the next start of the VPN service a working interface. */
    static void attachTunnel() throws Exception {
        tunnels.add(ShadowVpnBuilder.attachTunnel());
    }

    static boolean connected(HomeActivity home) {
        return home.findViewById(R.id.connected_area).getVisibility() == View.VISIBLE;
    }

    @After
    public void tearDown() throws Exception {
        closeTunnels();
    }

    static void closeTunnels() throws Exception {
        // The service is stopped before its tunnels are closed and the static list is cleared, so
        // no test starts with an old interface.
        TestHost.stopVpnService();
        MobileAds.noFill = AudienceNetworkAds.noFill = false;
        ShadowVpnBuilder.reset();
        for (SocketChannel tunnel : tunnels) tunnel.close();
        tunnels.clear();
    }
}
