/*
 * Robolectric tests that tap menu rows on the settings, menu and home screens and check which
 * screen each row opens, reading the shadow's record of started intents. Both tests pass a table
 * of view id and expected activity class to assertRowsOpen, which also checks the share row's
 * chooser.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.umvcmuw.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void settingsAndMenuRowsOpenTheirScreens() {
        // SettingsActivity and MenuActivity are checked against the same six rows and ids, so one
        // table serves both screens; the raw Class array is an unchecked conversion to the typed
        // loop variable.
        for (Class<? extends Activity> screen : new Class[]{SettingsActivity.class, MenuActivity.class}) {
            assertRowsOpen(Robolectric.buildActivity(screen).setup().get(), new Object[][]{
                    {R.id.vpn_setting, AppFilterActivity.class}, {R.id.language_setting, LanguageActivity.class},
                    {R.id.menu_rate, FeedbackActivity.class}, {R.id.menu_feed_back, FeedbackActivity2.class},
                    {R.id.menu_privacy, PrivacyActivity.class}, {R.id.menu_about, AboutActivity.class}});
        }
    }

    @Test
    public void homeDrawerRowsOpenTheirScreens() {
        // The VPN service is hosted before HomeActivity is built; the home drawer's table has a
        // settings row where the other screens have the vpn and language rows.
        TestHost.hostVpnService();
        assertRowsOpen(Robolectric.buildActivity(HomeActivity.class).setup().get(), new Object[][]{
                {R.id.menu_setting, SettingsActivity.class}, {R.id.menu_rate, FeedbackActivity.class},
                {R.id.menu_feed_back, FeedbackActivity2.class}, {R.id.menu_privacy, PrivacyActivity.class},
                {R.id.menu_about, AboutActivity.class}});
    }

    /** Taps each row and the share row; each opens its screen, share a chooser with the store link. */
    private static void assertRowsOpen(Activity activity, Object[][] rows) {
        // Rows are checked in table order, and getNextStartedActivity consumes one intent per
        // call, so each click must start exactly one activity or the next row reads the wrong
        // intent.
        for (Object[] row : rows) {
            activity.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the shared text must be
        // the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.speedvpn.tibei", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
