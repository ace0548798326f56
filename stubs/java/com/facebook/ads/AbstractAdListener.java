// Stand-in for the Facebook Audience Network SDK (not served by any registry): the callbacks the app
// overrides, empty by default.
package com.facebook.ads;

public abstract class AbstractAdListener {
    public void onAdLoaded(Ad ad) {
    }

    public void onError(Ad ad, AdError error) {
    }

    public void onInterstitialDismissed(Ad ad) {
    }

    public void onRewardedVideoCompleted() {
    }
}
