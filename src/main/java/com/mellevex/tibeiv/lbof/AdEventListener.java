/*
 * Base class of empty ad hooks for subclasses to override; onInterstitialReady may receive null
 * when no interstitial loaded.
 */
package com.mellevex.tibeiv.lbof;

public class AdEventListener {
    public void onAdDisplayed(RewardedAdLoader adLoader, boolean rewarded) {
    }

    public void onRewardedAdReady(RewardedAdLoader rewardedAdLoader) {
    }

    public void onInterstitialReady(InterstitialAdManager adLoader) {
    }
}
