/*
 * Tests how Home and its alias screens connect, using the API, VPN service and tunnels set up
 * through HomeAdsTest's helpers. With no stored country, tap_to_open must save the first server of
 * servers.json for a 2 h session and fill the speed text, charts, time left and banner. A stored
 * profile name must reconnect on the first bind for five minutes. Each alias screen must connect
 * and disconnect. Tunnels are closed after every test by HomeAdsTest.closeTunnels.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.lbof.BannerAdView;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.proxy.ShadowVpnBuilder;
import com.mellevex.tibeiv.support.ConfigStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class HomeConnectTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapToOpenSavesTheFirstServerConnectsAndShowsTheSpeeds() throws Exception {
        HomeAdsTest.readyToConnect();
        HomeAdsTest.store(c -> c.setAddHourEnabled(1));
        HomeActivity home = TestHost.open(HomeActivity.class);
        HomeAdsTest.connect(home);

        // No country stored yet: the first group's first server is saved for a 2 h session.
        JSONObject list = new JSONObject(Files.readString(Path.of("stubs/server/data/servers.json")));
        // The first key of the server list is taken as the first group, and its first entry as the
        // server Home must save.
        JSONObject first = list.getJSONArray(list.keys().next()).getJSONObject(0);
        AppConfig config = ConfigStore.getConfig();
        assertEquals(first.getString("country_code") + "-Line 1", config.getProfileName());
        assertEquals(first.getString("proxy_address"), config.getServerIp());
        assertEquals(first.getJSONObject("ports").getInt("socks5"), config.getPort());
        assertEquals(first.getString("username"), config.getUsername());
        assertEquals(first.getString("password"), config.getPassword());
        // 5 s of tolerance covers the time between the connect and this read.
        assertEquals(System.currentTimeMillis() + 2 * HomeAdsTest.HOUR, config.getIntervalMs(), 5000);

        // The tunnel's speed broadcast drives the speed text, the charts and the time left.
        TextView speed = home.findViewById(R.id.net_speed);
        TestHost.waitFor(() -> speed.length() > 0);
        // The first sample carries no traffic, so both speeds format as "0B".
        assertEquals(home.getString(R.string.net_speed_format, "0B", "0B"), speed.getText().toString());
        // A 2 h session read moments after connecting shows a little less than two hours left.
        assertTrue(((TextView) home.findViewById(R.id.leave_time)).getText().toString().startsWith("01:59:"));
        LineChart upload = home.findViewById(R.id.lineChartUp);
        // The upload chart holds one entry per speed sample received, one so far.
        assertEquals(1, upload.getData().getDataSetByIndex(0).getEntryCount());

        // The banner loads after the connect and leaves the connected area its room. The second
        // sample (its broadcast also runs the banner's fill and the layout) gives each chart a line.
        BannerAdView banner = home.findViewById(R.id.bannerAd);
        TestHost.waitFor(() -> banner.getChildCount() == 1);
        // The second sample gives each chart two points, so a line is drawn for the screenshot.
        HomeAdsTest.broadcast(home, "ssz");
        assertTrue(home.findViewById(R.id.connected_area).getHeight() > 0);
        TestHost.screenshot(home, "HomeConnected");
    }

    @Test
    public void firstBindReconnectsTheStoredCountryForFiveMinutes() throws Exception {
        HomeAdsTest.readyToConnect();
        AppConfig stored = ConfigStore.getConfig();
        // Only the profile name is stored; the server details and the session end must come from
        // the connect.
        stored.setProfileName("DE-Line 1");
        ConfigStore.saveConfig(stored);
        HomeAdsTest.attachTunnel();
        HomeActivity home = TestHost.open(HomeActivity.class);
        TestHost.waitFor(() -> HomeAdsTest.connected(home));

        AppConfig config = ConfigStore.getConfig();
        assertEquals("DE-Line 1", config.getProfileName());
        // A reconnect on the first bind sets a 5-minute session, 300,000 ms ahead.
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000L, config.getIntervalMs(), 5000);
    }

    /** main.MainActivity, ui.HomeActivity and umvcmuw.MainActivity are Home under other names. */
    @Test
    public void theOtherHomeScreensConnectAndDisconnect() throws Exception {
        HomeAdsTest.readyToConnect();
        for (Class<? extends Activity> screen : List.of(MainActivity.class,
                com.mellevex.tibeiv.ui.HomeActivity.class, com.mellevex.tibeiv.umvcmuw.MainActivity.class)) {
            Activity home = TestHost.open(screen);
            View connected = home.findViewById(R.id.connected_area);
            // Each screen's connect starts the VPN service again, so each needs a fresh tunnel.
            HomeAdsTest.attachTunnel();
            home.findViewById(R.id.tap_to_open).performClick();
            TestHost.waitFor(() -> connected.getVisibility() == View.VISIBLE);
            home.findViewById(R.id.tap_to_stop).performClick();
            // The connected area must be GONE after tap_to_stop before the next screen is opened.
            TestHost.waitFor(() -> connected.getVisibility() == View.GONE);
        }
    }

    @After
    public void tearDown() throws Exception {
        HomeAdsTest.closeTunnels();
    }
}
