/*
 * Loads one rewarded ad from AdMob or the Facebook network, picking a random ad unit id from the
 * matching list in AdUnitIds, and falls back to the other network when a load fails or no ids
 * exist. loadAd reads adPriority from ConfigStore to choose the first network, and
 * tryAdmobOrFinish and tryFacebookOrFinish read it again to decide whether the second network is
 * tried or the listener gets a null loader. Each success or final failure goes through
 * notifyLoaded, which posts onRewardedAdReady on the Handler. A success also calls show() at once
 * when autoShow is set. show() can record the show time and count in the config before displaying
 * whichever ad is held.
 */
package com.mellevex.tibeiv.lbof;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mellevex.tibeiv.AdUnitIds;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import java.util.Random;

public class RewardedAdLoader
{
    /**
     * Set only when an AdMob load succeeds; show() displays it whenever it is non-null.
     */
    RewardedAd rewardedAd;
    /**
     * Assigned as soon as a Facebook load starts, so it can be non-null but not loaded.
     */
    RewardedVideoAd rewardedVideoAd;
    Activity activity;
    /**
     * Built once and reused for every AdMob load made by this loader.
     */
    AdRequest adRequest = new AdRequest.Builder().build();
    AdEventListener listener;
    boolean autoShow;
    /**
     * Construction time in epoch milliseconds; the two-second floor in notifyLoaded is measured
     * from here, not from the loadAd call.
     */
    long loadStartTime;
    boolean countStats;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the loader must be
     * created on a thread that has one, and ready callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Keeps the given autoShow and turns stats counting off.
     */
    public RewardedAdLoader(Activity context, boolean autoShow, AdEventListener listener)
    {
        this(context, autoShow, false, listener);
    }

    public RewardedAdLoader(Activity context, boolean autoShow, boolean countStats, AdEventListener listener)
    {
        super();

        this.activity = context;
        this.autoShow = autoShow;
        this.listener = listener;
        this.loadStartTime = System.currentTimeMillis();
        this.countStats = countStats;
    }

    /**
     * Shows the ad as soon as it loads and does not count stats.
     */
    public RewardedAdLoader(Activity context, AdEventListener listener)
    {
        this(context, true, listener);
    }

    public void show()
    {
        try
        {
            // Counts before displaying, so the stored showCount rises by one per call even when no
            // ad is held.
            if (countStats)
            {
                AppConfig appConfig = ConfigStore.getConfig();
                appConfig.setLastShowTime(System.currentTimeMillis());
                appConfig.setShowCount(appConfig.getShowCount() + 1);
                ConfigStore.saveConfig(appConfig);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Separate try blocks keep a failure in saving stats, or in one network, from skipping the
        // next show attempt.
        try
        {
            if (rewardedAd != null)
            {
                // The lambda is AdMob's reward callback, so onAdDisplayed with true fires when the
                // user earns the reward, not when the ad opens.
                rewardedAd.show(activity, rewardItem ->
                {
                    if (listener != null)
                    {
                        listener.onAdDisplayed(RewardedAdLoader.this, true);
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // After a failed Facebook load falls back to AdMob, rewardedVideoAd is non-null but
            // unloaded, and this check stops a second show attempt.
            if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded())
            {
                rewardedVideoAd.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Reports no sooner than two seconds after this loader was created
    private final void notifyLoaded(final RewardedAdLoader rewardedAdLoader)
    {
        try {
            // Example: a load finishing 500 ms after construction gives 2000 - 500 = 1500 ms of
            // delay, while one finishing at 3000 ms gives -1000, clamped to 0.
            long delaym = 2000 - (System.currentTimeMillis() - loadStartTime);
            if(delaym < 0)
            {
                delaym = 0;
            }
            // Posted rather than called directly, so even a zero delay reaches the listener on a
            // later pass of the Handler's thread.
            handler.postDelayed(() ->
            {
                if (listener != null)
                {
                    listener.onRewardedAdReady(rewardedAdLoader);
                }
            }, delaym);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadAd()
    {
        try
        {
            // If reading the config throws, the exception is only printed and the listener is
            // never called.
            AppConfig appConfig = ConfigStore.getConfig();
            // Priority 1 starts with AdMob, any other value with Facebook
            if (appConfig.getAdPriority() == 1)
            {
                loadAdmobAd();
            }
            else
            {
                loadFacebookAd();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadFacebookAd()
    {
        try
        {

            if (AdUnitIds.facebookRewardedIds != null && AdUnitIds.facebookRewardedIds.length > 0)
            {
                // nextInt(length) picks an index from 0 to length - 1, spreading loads evenly over
                // the configured ids.
                String adUnitSource = AdUnitIds.facebookRewardedIds[new Random().nextInt(AdUnitIds.facebookRewardedIds.length)];
                rewardedVideoAd = new RewardedVideoAd(activity, adUnitSource);
                rewardedVideoAd.buildLoadAdConfig().withAdListener(new AbstractAdListener()
                {

                    @Override
                    public void onRewardedVideoCompleted()
                    {
                        if (listener != null)
                        {
                            listener.onAdDisplayed(RewardedAdLoader.this, true);
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError)
                    {
                        tryAdmobOrFinish();
                    }

                    @Override
                    public void onAdLoaded(Ad ad)
                    {
                        // The ready callback is only queued here, so with autoShow the show()
                        // below runs before the listener hears of the load.
                        notifyLoaded(RewardedAdLoader.this);
                        if (autoShow)
                        {
                            show();
                        }
                    }
                }).build();
                rewardedVideoAd.loadAd();
            }
            else
            {
                tryAdmobOrFinish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void tryAdmobOrFinish()
    {
        try
        {
            AppConfig appConfig = ConfigStore.getConfig();
            // Only priority 2 reaches AdMob second; with priority 1 AdMob was already tried first,
            // and any other value ends after Facebook.
            if (appConfig.getAdPriority() == 2)
            {
                loadAdmobAd();
            }
            else
            {
                // A null loader tells the listener that no ad is available, and it still waits out
                // the two-second floor.
                notifyLoaded(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadAdmobAd()
    {
        try
        {

            if (AdUnitIds.admobRewardedIds != null && AdUnitIds.admobRewardedIds.length > 0)
            {
                String adUnitSource = AdUnitIds.admobRewardedIds[new Random().nextInt(AdUnitIds.admobRewardedIds.length)];
                RewardedAd.load(activity, adUnitSource, adRequest, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd ad)
                    {
                        // Stored before notifying so that show(), whether automatic or called from
                        // the listener, finds the ad.
                        rewardedAd = ad;
                        notifyLoaded(RewardedAdLoader.this);
                        if (autoShow)
                        {
                            show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        tryFacebookOrFinish();
                    }
                });
            }
            else
            {
                tryFacebookOrFinish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void tryFacebookOrFinish()
    {
        try
        {
            AppConfig appConfig = ConfigStore.getConfig();
            // Only priority 1 reaches Facebook second; with an unchanging priority, each chain
            // stops after both networks have been tried.
            if (appConfig.getAdPriority() == 1)
            {
                loadFacebookAd();
            }
            else
            {
                notifyLoaded(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
