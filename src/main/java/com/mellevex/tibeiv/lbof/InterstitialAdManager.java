package com.mellevex.tibeiv.lbof;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mellevex.tibeiv.AdUnitIds;
import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import java.util.Random;

/**
 * Loads one interstitial, trying AdMob first when adPriority is 1 and Facebook first otherwise, and
 * falls back to the other network at most once. The listener is never told sooner than
 * minAdDelayMillis after construction.
 */
public class InterstitialAdManager {

    com.google.android.gms.ads.interstitial.InterstitialAd adMobInterstitial;
    InterstitialAd facebookInterstitial;
    AdRequest adRequest = new AdRequest.Builder().build();
    Activity activity;
    boolean autoShow;
    boolean checkFrequency;
    AdEventListener listener;
    /**
     * new Handler() binds to the constructing thread's Looper, so the manager must be created on a
     * looper thread such as the main thread.
     */
    private final Handler handler = new Handler();
    long startTimeMillis;

    public InterstitialAdManager(Activity activity, boolean show, boolean checkFrequency, AdEventListener listener) {
        this.activity = activity;
        this.autoShow = show;
        this.listener = listener;
        startTimeMillis = System.currentTimeMillis();
        this.checkFrequency = checkFrequency;
    }

    public InterstitialAdManager(Activity activity, boolean show, AdEventListener listener) {
        this(activity, show, true, listener);
    }

    public InterstitialAdManager(Activity activity, AdEventListener listener) {
        this(activity, true, listener);
    }

    /**
     * When checkFrequency is set, the count and show time are recorded even if neither network
     * has an ad to show. Each network has its own try, so a failure in one does not skip the
     * other.
     */
    public void showAd() {
        try {
            if (checkFrequency) {
                AppConfig config = ConfigStore.getConfig();
                config.setShowCount(config.getShowCount() + 1);
                config.setAddOneHourTime(System.currentTimeMillis());
                ConfigStore.saveConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (adMobInterstitial != null) {
                adMobInterstitial.show(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Call when interstitial is ready.
     */
    private final void notifyAdReady(final InterstitialAdManager manager) {
        try {
            // Remaining wait from construction. If constructed 500 ms ago, the wait is 2000 - 500
            // = 1500 ms. After 3000 ms it comes to -1000 and is clamped to 0.
            long diff = IConstant.minAdDelayMillis - (System.currentTimeMillis() - startTimeMillis);
            if (diff < 0) {
                diff = 0;
            }
            handler.postDelayed(() -> {
                if (listener != null) {
                    listener.onInterstitialReady(manager);
                }
            }, diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAdIfNeeded() {
        try {
            final AppConfig config = ConfigStore.getConfig();
            // getAddOneHourTime is in milliseconds and is converted to whole seconds before
            // comparing with getAddOneHourCooldown. For example, with a last show 90 s ago and a
            // cooldown of 120, no ad loads and null is reported.
            if (!checkFrequency || ((System.currentTimeMillis() - config.getAddOneHourTime()) / 1000L >= config.getAddOneHourCooldown())) {
                if (config.getAdPriority() == 1) {
                    loadAdMobInterstitial();
                } else {
                    loadFacebookInterstitial();
                }
                return;
            }
            notifyAdReady(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after Facebook fails. AdMob is loaded only when adPriority is 2, since with 1 AdMob
     * already failed, so the two networks never alternate endlessly. Any other value reports null.
     */
    private final void retryAdMobInterstitial() {
        try {
            final AppConfig config = ConfigStore.getConfig();
            if (config.getAdPriority() == 2) {
                loadAdMobInterstitial();
            } else {
                notifyAdReady(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFacebookInterstitial() {
        try {
            if (AdUnitIds.facebookInterstitialIds == null || AdUnitIds.facebookInterstitialIds.length <= 0) {
                retryAdMobInterstitial();
                return;
            }
            // nextInt needs a positive bound, which the length check above guarantees.
            final String placementId = AdUnitIds.facebookInterstitialIds[new Random().nextInt(AdUnitIds.facebookInterstitialIds.length)];
            facebookInterstitial = new InterstitialAd(activity, placementId);
            facebookInterstitial
                    .buildLoadAdConfig()
                    .withAdListener(new AbstractAdListener() {
                        @Override
                        public void onAdLoaded(Ad ad) {
                            super.onAdLoaded(ad);
                            // The ready notice is posted before autoShow shows the ad, so the ad
                            // can appear before the listener runs. showAd also records a show
                            // when checkFrequency is set.
                            notifyAdReady(InterstitialAdManager.this);
                            if (autoShow) {
                                showAd();
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            ad.destroy();
                        }

                        @Override
                        public void onError(Ad ad, AdError error) {
                            super.onError(ad, error);
                            retryAdMobInterstitial();
                        }
                    })
                    .build();
            facebookInterstitial.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs after AdMob fails. Facebook is loaded only when adPriority is 1, because otherwise
     * Facebook was already tried; in that case null is reported.
     */
    private final void retryFacebookInterstitial() {
        try {
            final AppConfig config = ConfigStore.getConfig();
            if (config.getAdPriority() == 1) {
                loadFacebookInterstitial();
            } else {
                notifyAdReady(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAdMobInterstitial() {
        try {
            if (AdUnitIds.admobInterstitialIds == null || AdUnitIds.admobInterstitialIds.length <= 0) {
                retryFacebookInterstitial();
                return;
            }
            final String adUnitId = AdUnitIds.admobInterstitialIds[new Random().nextInt(AdUnitIds.admobInterstitialIds.length)];
            com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                    // The notice is posted rather than run at once, so adMobInterstitial is
                    // assigned on the next line before the listener sees it.
                    notifyAdReady(InterstitialAdManager.this);
                    adMobInterstitial = interstitialAd;
                    if (autoShow) {
                        // showAd also records a show when checkFrequency is set.
                        showAd();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    retryFacebookInterstitial();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
