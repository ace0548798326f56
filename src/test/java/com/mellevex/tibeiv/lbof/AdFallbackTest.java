/*
 * Checks that interstitial, rewarded and banner ads all end on the same network for a given ad
 * priority when one or both networks cannot fill. It also checks that an interstitial that shows
 * itself on load counts a show. Each case stores the priority through ConfigStore, sets the two
 * static noFill flags, starts all three loaders and then advances the main looper two seconds so
 * loads and fallbacks finish. Only then are the listener results and the banner's child read.
 */
package com.mellevex.tibeiv.lbof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdFallbackTest {

    /**
     * The noFill flags are static, so they are cleared after every test; otherwise a no-fill case
     * would leak into later tests.
     */
    @After
    public void fill() {
        MobileAds.noFill = false;
        AudienceNetworkAds.noFill = false;
    }

    @Test
    public void eachAdKindFallsBackAsTheAdPrioritySays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // priority, AdMob fills, Facebook fills, the network expected to fill ("" for none)
        Object[][] cases = {
                {1, true, true, "admob"}, {1, false, true, "facebook"},
                {2, true, true, "facebook"}, {2, true, false, "admob"},
                {0, true, false, ""},
        };
        // Example {2, true, false, "admob"}: priority 2 tries Facebook first, Facebook cannot
        // fill, so all three kinds must fall back to AdMob; {0, true, false, ""} expects no ad
        // even though AdMob could fill.
        for (Object[] c : cases) {
            AppConfig config = ConfigStore.getConfig();
            config.setAdPriority((Integer) c[0]);
            ConfigStore.saveConfig(config);
            MobileAds.noFill = !(Boolean) c[1];
            AudienceNetworkAds.noFill = !(Boolean) c[2];

            String[] filled = new String[2];
            new InterstitialAdManager(activity, false, false, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager m) {
                    // The listener gets null when nothing filled, which the table writes as "";
                    // "?" marks a manager with neither ad loaded, which no case expects.
                    filled[0] = m == null ? "" : m.adMobInterstitial != null ? "admob" : m.facebookInterstitial.isAdLoaded() ? "facebook" : "?";
                }
            }).loadAdIfNeeded();
            new RewardedAdLoader(activity, false, new AdEventListener() {
                @Override
                public void onRewardedAdReady(RewardedAdLoader r) {
                    filled[1] = r == null ? "" : r.rewardedAd != null ? "admob" : r.rewardedVideoAd.isAdLoaded() ? "facebook" : "?";
                }
            }).loadAd();
            BannerAdView banner = new BannerAdView(activity);
            banner.loadBanner();
            // Loads are finished through queued main-thread work, so two seconds of simulated
            // looper time must pass before any result is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            // The banner tells which network filled only through the type of its first child view.
            String bannerFill = !banner.adLoaded ? "" : banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView ? "admob" : "facebook";
            // The case label goes into each assert message, so a failure names the row that broke.
            String which = c[0] + "/" + c[1] + "/" + c[2];
            assertEquals("interstitial " + which, c[3], filled[0]);
            assertEquals("rewarded " + which, c[3], filled[1]);
            assertEquals("banner " + which, c[3], bannerFill);
        }
    }

    @Test
    public void anAutoShownFacebookInterstitialCountsItsShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig config = ConfigStore.getConfig();
        config.setAdPriority(2);
        ConfigStore.saveConfig(config);
        int shows = config.getShowCount();

        // Priority 2 puts Facebook first, and the listener does nothing. The only effect checked
        // is that the manager, built with both flags true, shows the loaded Facebook ad itself and
        // counts that show.
        new InterstitialAdManager(activity, true, true, new AdEventListener()).loadAdIfNeeded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shows + 1, ConfigStore.getConfig().getShowCount());
    }
}
