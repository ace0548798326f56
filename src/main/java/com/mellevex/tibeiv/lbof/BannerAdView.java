/*
 * loadBanner reads adPriority from ConfigStore, tries AdMob when it is 1 and Facebook for any
 * other value, and each network's failure hands off to the other only under the matching priority,
 * so at most two attempts run. Each attempt picks a random id from AdUnitIds. adLoaded, set by the
 * winning network's load callback, makes later loadBanner calls return early; detaching clears it
 * and destroys both banners, so after reattaching the banner must be loaded again.
 */
package com.mellevex.tibeiv.lbof;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.mellevex.tibeiv.AdUnitIds;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import java.util.Random;

/**
 * A FrameLayout holding one banner from AdMob or Facebook, chosen by adPriority, with one fallback to
 * the other network and no listener.
 */
public class BannerAdView extends FrameLayout {

    AdView facebookBanner;
    com.google.android.gms.ads.AdView adMobBanner;
    /**
     * Built once per view and reused by every AdMob load it starts.
     */
    AdRequest adRequest = new AdRequest.Builder().build();
    boolean adLoaded;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public final void loadBanner() {
        // adLoaded becomes true only in an asynchronous load callback, so a second call before
        // that starts over, clearing the views and destroying the pending banner.
        if (adLoaded) {
            return;
        }
        try {
            final AppConfig config = ConfigStore.getConfig();
            // With 2, 0 or any other value Facebook goes first, and only 2 lets AdMob follow a
            // Facebook failure.
            if (config.getAdPriority() == 1) {
                loadAdMobBanner();
            } else {
                loadFacebookBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so that after reattaching, loadBanner loads again instead of returning early.
        adLoaded = false;
        try {
            if (facebookBanner != null) {
                facebookBanner.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try, so an exception destroying the Facebook banner still lets the AdMob
        // banner be destroyed.
        try {
            if (adMobBanner != null) {
                adMobBanner.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs after Facebook fails, and loads AdMob only when adPriority is 2. Otherwise the view stays
     * empty.
     */
    private final void retryAdMobBanner() {
        try {
            final AppConfig config = ConfigStore.getConfig();
            if (config.getAdPriority() == 2) {
                this.loadAdMobBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void loadFacebookBanner() {
        // Clears any earlier banner, including one from the other network, so a fallback replaces
        // it instead of stacking beside it.
        this.removeAllViews();
        try {
            // With no placement ids the AdMob fallback runs at once; it loads only when adPriority
            // is 2.
            if (AdUnitIds.facebookBannerIds == null || AdUnitIds.facebookBannerIds.length <= 0) {
                retryAdMobBanner();
                return;
            }
            // nextInt(length) yields 0 to length-1; with the two ids each is picked about half the
            // time.
            final String placementId = AdUnitIds.facebookBannerIds[new Random().nextInt(AdUnitIds.facebookBannerIds.length)];
            if (facebookBanner != null) {
                facebookBanner.destroy();
            }
            facebookBanner = new AdView(getContext(), placementId, AdSize.BANNER_HEIGHT_90);
            facebookBanner.buildLoadAdConfig()
                    .withAdListener(new AbstractAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            super.onError(ad, error);
                            retryAdMobBanner();
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            super.onAdLoaded(ad);
                            // Set only on success; after a failure the flag stays false, so a
                            // later loadBanner can try again.
                            adLoaded = true;
                        }
                    })
                    .build();
            facebookBanner.loadAd();
            // Added before the asynchronous load completes; if loading fails and a fallback runs,
            // that fallback's removeAllViews takes it out.
            addView(facebookBanner);
        } catch (Exception e) {
            // The exception is printed and swallowed, and no fallback is tried.
            e.printStackTrace();
        }

    }

    /**
     * Runs after AdMob fails, and loads Facebook only when adPriority is 1.
     */
    private final void retryFacebookBanner() {
        try {
            final AppConfig config = ConfigStore.getConfig();
            if (config.getAdPriority() == 1) {
                this.loadFacebookBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void loadAdMobBanner() {
        // Same clearing as the Facebook path, so only the newest banner is shown.
        this.removeAllViews();
        try {
            if (AdUnitIds.admobBannerIds == null || AdUnitIds.admobBannerIds.length <= 0) {
                this.retryFacebookBanner();
                return;
            }
            final String adUnitId = AdUnitIds.admobBannerIds[new Random().nextInt(AdUnitIds.admobBannerIds.length)];
            if (adMobBanner != null) {
                adMobBanner.destroy();
            }
            adMobBanner = new com.google.android.gms.ads.AdView(getContext());
            // Size and unit id are set before loadAd, which AdMob requires before a banner can
            // load.
            adMobBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            adMobBanner.setAdUnitId(adUnitId);
            adMobBanner.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // With adPriority 1 this brings in Facebook; with 2 AdMob was already the
                    // fallback, so the chain ends and the view stays empty.
                    retryFacebookBanner();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                }
            });
            // Loading is asynchronous; the banner is added at once and the listener later sets
            // adLoaded or starts the fallback.
            adMobBanner.loadAd(adRequest);
            addView(adMobBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
