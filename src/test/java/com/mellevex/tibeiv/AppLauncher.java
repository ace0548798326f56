/*
 * Brings up the local API and SOCKS servers and hosts the VPN service, then opens the splash
 * screen and follows each screen that the previous one starts. It prints and saves a screenshot of
 * each, and the walk ends when a screen starts nothing within waitFor's limit.
 */
package com.mellevex.tibeiv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellevex.tibeiv.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (its host here), run by the README's start command: the API
 * replacement and microsocks on loopback, then the launcher activity, following each screen it
 * opens and writing a screenshot of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestHost.startApi();
        TestHost.startSocks();
        TestHost.hostVpnService();
        Activity screen = TestHost.open(SplashActivity.class);
        while (true) {
            System.out.println("screen: " + screen.getClass().getName() + " -> "
                    + TestHost.screenshot(screen, screen.getClass().getSimpleName()));
            Activity current = screen;
            Intent next;
            try {
                // waitFor runs the main looper until the screen starts another activity. Its
                // timeout AssertionError is the normal end of the walk.
                next = TestHost.waitFor(() -> shadowOf(current).getNextStartedActivity());
            } catch (AssertionError nothingOpened) {
                return;
            }
            // Only the class name of the started intent is used; the new screen is built without
            // that intent or its extras.
            screen = TestHost.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
        }
    }
}
