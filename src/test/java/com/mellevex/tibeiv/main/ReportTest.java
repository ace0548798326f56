/*
 * Checks when HomeActivity opens the StatsActivity report after a disconnect, and what the report
 * then shows. HomeAdsTest helpers bring the app to a connectable state, attach a tunnel before
 * each connect and close tunnels after the test. The main looper's clock is moved by hand with
 * idle, so the report's one-second delay can be checked just before and just after it runs out.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.proxy.ShadowVpnBuilder;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ReportTest {

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void disconnectOpensTheReportUnlessHomeCausedItItself() throws Exception {
        HomeAdsTest.readyToConnect();
        HomeActivity home = TestHost.open(HomeActivity.class);
        HomeAdsTest.connect(home);

        // fixed_tools stops and reconnects 1 s later, without the report.
        HomeAdsTest.attachTunnel();
        home.findViewById(R.id.fixed_tools).performClick();
        TestHost.waitFor(() -> !HomeAdsTest.connected(home));
        // The reconnect comes one second after the stop, so the clock has to move that far before
        // the connection is awaited.
        idle(1000);
        TestHost.waitFor(() -> HomeAdsTest.connected(home));

        // A server pick stops and reconnects without the report.
        ExpandableListView groups = TestHost.open(ServerListAltActivity.class).findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> groups.getChildCount() > 1);
        // Each connect needs a newly attached tunnel, because establish hands out an attached
        // interface only once.
        HomeAdsTest.attachTunnel();
        groups.getChildAt(1).performClick();
        // Waits until the connection is up and HomeActivity.vpnStartPending is false, then moves
        // past the one-second delay, so a report, if one were queued, would already have started.
        TestHost.waitFor(() -> HomeAdsTest.connected(home) && !HomeActivity.vpnStartPending);
        idle(1000);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Any other disconnect opens the report 1 s later.
        home.findViewById(R.id.tap_to_stop).performClick();
        TestHost.waitFor(() -> !HomeAdsTest.connected(home));
        // Splitting the wait into 900 ms and 100 ms pins the delay: nothing has started just
        // before one second, and StatsActivity has started once it is reached.
        idle(900);
        assertNull(shadowOf(home).getNextStartedActivity());
        idle(100);
        assertEquals(StatsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The report shows the session's duration, the bytes up and down and the profile.
        AppConfig config = ConfigStore.getConfig();
        // The session started 1 h 5 min 7 s ago, that is (3600 + 300 + 7) × 1000 = 3,907,000 ms,
        // which the report shows as 01:05:07.
        config.setSessionStart(System.currentTimeMillis() - (3600 + 5 * 60 + 7) * 1000L);
        config.setBytesSent(2048);
        // With 2048 bytes up and 3 × 1024 × 1024 bytes down, the report shows 2KB and 3.00MB,
        // formatted into res_stwv.
        config.setBytesReceived(3 * 1024 * 1024);
        config.setProfileName("DE-Line 1");
        ConfigStore.saveConfig(config);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("01:05:07", ((TextView) stats.findViewById(R.id.leave_time)).getText().toString());
        assertEquals(stats.getString(R.string.res_stwv, "2KB", "3.00MB"), ((TextView) stats.findViewById(R.id.data_count)).getText().toString());
        assertEquals("DE-Line 1", ((TextView) stats.findViewById(R.id.profile)).getText().toString());
    }

    @After
    public void tearDown() throws Exception {
        // Closes the tunnels opened during the test so none carry over into the next one.
        HomeAdsTest.closeTunnels();
    }
}
