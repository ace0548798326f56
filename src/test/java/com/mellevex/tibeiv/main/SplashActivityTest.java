/*
 * Tests SplashActivity's start-up call to the API in three outcomes. A full response stores the
 * settings and opens HomeActivity; an API with no data to serve shows ExitDialog; an unreachable
 * port shows OkDialog. TestHost.waitFor waits on the supplier and returns what it yields, so each
 * test waits for the next started intent or the latest dialog.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.dialog.ExitDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.stub.ApiServer;
import com.mellevex.tibeiv.support.ConfigStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void initStoresTheSettingsAndOpensHome() throws Exception {
        TestHost.startApi();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestHost.waitFor(() -> shadowOf(splash).getNextStartedActivity());

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The expected values are read from init.json in the stub's data directory, so the test
        // follows that file.
        JSONObject init = new JSONObject(Files.readString(Path.of("stubs/server/data/init.json")));
        AppConfig config = ConfigStore.getConfig();
        // The keys tibei3, tibei4 and tibei5 must end up as the one-hour cooldown, the two-hour
        // cooldown and the hour-enabled flag.
        assertEquals(init.getLong("tibei3"), config.getAddOneHourCooldown());
        assertEquals(init.getLong("tibei4"), config.getAddTwoHourCooldown());
        assertEquals(init.getInt("tibei5"), config.getAddHourEnabled());
    }

    @Test
    public void notFoundShowsExitDialogWhoseButtonClosesTheApp() throws Exception {
        TestHost.startApi();
        // The stub serves an empty temporary directory, so every request it gets finds no data.
        ApiServer notFound = ApiServer.start(0, Files.createTempDirectory("no-data"));
        try {
            TestHost.pointApiAt(notFound.port());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dialog dialog = TestHost.waitFor(ShadowDialog::getLatestDialog);

            assertTrue(dialog instanceof ExitDialog);
            dialog.findViewById(R.id.ok_btn).performClick();
            // The dialog's button finishes the splash without opening any screen.
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the extra stub running.
            notFound.stop();
        }
    }

    @Test
    public void unreachableServerShowsOkDialog() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port on which connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestHost.pointApiAt(closedPort);
        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(TestHost.waitFor(ShadowDialog::getLatestDialog) instanceof OkDialog);
    }
}
