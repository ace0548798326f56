/*
 * Tests the server list screens against the ApiServer stub. It covers grouping by country, pull to
 * refresh, a line's test dialog, and picking a line, which saves that line's server and connects.
 * It also covers the OkDialog shown when a picked country is missing and the reload fails, and
 * ServerListLoader's shared request queue. A receiver on the application records the "cvtis" and
 * "z" broadcasts, so the test can count the service's starts and stops around a pick.
 * TestHost.pointApiAt switches the app between the normal stub, a stub that serves a one-line
 * list, and a closed port.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.dialog.ConnectStatusDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.proxy.ShadowVpnBuilder;
import com.mellevex.tibeiv.stub.ApiServer;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ServerListLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ServerListTest {

    @Test
    public void serverListsShowGroupsTestLinesAndConnectThePickedCountry() throws Exception {
        ApiServer api = HomeAdsTest.readyToConnect();
        JSONObject servers = new JSONObject(Files.readString(Path.of("stubs/server/data/servers.json")));
        // The first key this JSONObject iterates is the group expected at the top of every list;
        // its first entry is the server that a pick must save.
        String first = servers.keys().next();
        JSONObject firstServer = servers.getJSONArray(first).getJSONObject(0);

        // Filled by the receiver below; count compares the totals taken before and after a pick.
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("cvtis");
        filter.addAction("z");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);

        // Home opens the list from choose_vpn and from the profile label.
        HomeActivity home = TestHost.open(HomeActivity.class);
        for (int id : new int[]{R.id.choose_vpn, R.id.vpn_profile}) {
            home.findViewById(id).performClick();
            assertEquals(ServerListAltActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // A list whose line names a country that has no group.
        Path odd = Files.createTempDirectory("servers");
        // Copies the first server but sets its country_code to ZZ, so the list's only line names a
        // country that has no group.
        JSONObject stray = new JSONObject(firstServer.toString()).put("country_code", "ZZ");
        Files.writeString(odd.resolve("servers.json"), new JSONObject().put(first, new JSONArray().put(stray)).toString());
        // Started on port 0, so the stub takes any free port, which port() reads back.
        ApiServer oddApi = ApiServer.start(0, odd);

        // The three screens get the same checks in this order; the VPN started by a pick on one
        // screen is still running when the next screen is opened.
        Class<? extends Activity>[] screens = new Class[]{ServerListAltActivity.class, ServerListActivity.class, ServerGroupActivity.class};
        for (Class<? extends Activity> screen : screens) {
            TestHost.pointApiAt(api.port());
            Activity list = TestHost.open(screen);
            ExpandableListView groups = list.findViewById(R.id.recycler_view);
            SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
            // Waits for one group per key of servers.json and for the refresh indicator to stop,
            // so the adapter holds a finished load.
            TestHost.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == servers.length() && !swipe.isRefreshing());
            assertTrue(groups.isGroupExpanded(0));
            assertFalse(groups.isGroupExpanded(1));
            // With only group 0 expanded, child 0 is its header row, child 1 its first line and
            // child 2 its second line.
            View row = groups.getChildAt(0);
            assertEquals(NetUtils.getCountryName(first), ((TextView) row.findViewById(R.id.item_country)).getText().toString());
            assertEquals("(" + servers.getJSONArray(first).length() + ")", ((TextView) row.findViewById(R.id.item_size)).getText().toString());
            // The flag is compared by the resource id its drawable was created from, which
            // Robolectric's drawable shadow records.
            assertEquals(NetUtils.getCountryFlag(first), shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());

            // Pull to refresh loads the list again and expands the first group only.
            groups.collapseGroup(0);
            groups.expandGroup(1);
            // The refresh listener is read from SwipeRefreshLayout's private mListener field and
            // called directly, which is the same call a pull gesture makes.
            Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
            refresh.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
            assertTrue(swipe.isRefreshing());
            // After the reload, the expansion changed by hand is undone: group 0 is open and group
            // 1 is closed again.
            TestHost.waitFor(() -> !swipe.isRefreshing() && groups.isGroupExpanded(0) && !groups.isGroupExpanded(1));

            // A line's test button shows the line's status once the interstitial is ready.
            View line = groups.getChildAt(1);
            line.findViewById(R.id.item_test).performClick();
            // Two seconds of main looper time let the interstitial become ready and the status
            // dialog show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ConnectStatusDialog status = (ConnectStatusDialog) ShadowDialog.getLatestDialog();
            assertTrue(status.isShowing());
            assertEquals(list.getString(R.string.connected_tip), ((TextView) status.findViewById(R.id.safe_tip)).getText().toString());
            status.findViewById(R.id.got_it).performClick();

            // Picking the second line of the first group stops a running VPN (from the second screen
            // on), saves that country's first server, connects and closes the screen.
            AppConfig before = ConfigStore.getConfig();
            // Clears the rewarded-ad flag first, so the later check that it is 1 proves the pick
            // set it.
            before.setUseRewardedAd(0);
            ConfigStore.saveConfig(before);
            // Both counts and running are read before the click, so running reflects the VPN left
            // by the previous screen's pick.
            int stops = count(events, "z"), starts = count(events, "cvtis");
            boolean running = TestHost.hostVpnService().isRunning();
            HomeAdsTest.attachTunnel();
            groups.getChildAt(2).performClick();
            TestHost.waitFor(() -> count(events, "cvtis") == starts + 1);
            // Only the first screen starts with no VPN running; every later screen still has the
            // previous pick's VPN up.
            assertEquals(screen != ServerListAltActivity.class, running);
            // A running VPN adds exactly one "z" broadcast before the new start; a stopped one
            // adds none.
            assertEquals(stops + (running ? 1 : 0), count(events, "z"));
            assertTrue(TestHost.hostVpnService().isRunning());
            AppConfig saved = ConfigStore.getConfig();
            assertEquals(first + "-Line 1", saved.getProfileName());
            assertEquals(firstServer.getString("proxy_address"), saved.getServerIp());
            // The saved port is the socks5 entry of the server's ports object.
            assertEquals(firstServer.getJSONObject("ports").getInt("socks5"), saved.getPort());
            assertEquals(firstServer.getString("username"), saved.getUsername());
            assertEquals(firstServer.getString("password"), saved.getPassword());
            assertEquals(1, saved.getUseRewardedAd());
            // The interval must be twice HomeAdsTest.HOUR after now, within 5000 ms to allow for
            // the time the pick takes.
            assertEquals(System.currentTimeMillis() + 2 * HomeAdsTest.HOUR, saved.getIntervalMs(), 5000);
            // One second of main looper time runs before the screen is checked for finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(list.isFinishing());
        }
        // When the picked line's country is missing from the list and the reload fails, OkDialog shows.
        for (Class<? extends Activity> screen : screens) {
            TestHost.pointApiAt(oddApi.port());
            ExpandableListView oddGroups = TestHost.open(screen).findViewById(R.id.recycler_view);
            // Two children means the single group's header plus its one line, which names ZZ.
            TestHost.waitFor(() -> oddGroups.getChildCount() == 2);
            // Binding a ServerSocket and closing it at once leaves a port with nothing listening,
            // so the reload that the pick starts cannot connect.
            try (ServerSocket closed = new ServerSocket(0)) {
                TestHost.pointApiAt(closed.getLocalPort());
            }
            oddGroups.getChildAt(1).performClick();
            TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OkDialog && ShadowDialog.getLatestDialog().isShowing());
            // Clears the recorded dialogs, so the next screen's wait sees only its own OkDialog.
            ShadowDialog.reset();
        }
        oddApi.stop();
    }

    @Test
    public void listLoadsShareOneRequestQueueAndARefusedLoadDeliversNoList() throws Exception {
        TestHost.startApi();
        // The API refuses, with a non-zero code, a client whose package name is not the app's.
        Context otherClient = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "other.client";
            }
        };
        List<Object> lists = new ArrayList<>();
        // The refused load delivers null to the callback instead of a list.
        ServerListLoader.loadServerList(otherClient, lists::add);
        TestHost.waitFor(() -> !lists.isEmpty());
        assertNull(lists.get(0));

        // The NetworkDispatcher threads are counted after one load; the two loads that follow must
        // add none, which shows they reuse the queue that already exists.
        long dispatchers = dispatcherThreads();
        ServerListLoader.loadServerList(RuntimeEnvironment.getApplication(), lists::add);
        ServerListLoader.loadServerList(RuntimeEnvironment.getApplication(), lists::add);
        // Three results in all: the refused load's null plus the two new loads.
        TestHost.waitFor(() -> lists.size() == 3);
        assertEquals(dispatchers, dispatcherThreads());
    }

    private static long dispatcherThreads() {
        // Counts the live Volley dispatcher threads in the whole JVM, from the snapshot of threads
        // that Thread.getAllStackTraces returns.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    static int count(List<String> events, String action) {
        return Collections.frequency(events, action);
    }

    @After
    public void tearDown() throws Exception {
        // Closes any tunnels the picks attached, so none carry over into the next test.
        HomeAdsTest.closeTunnels();
    }
}
