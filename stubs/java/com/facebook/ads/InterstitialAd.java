// Stand-in for the Facebook Audience Network SDK (not served by any registry): a load fills and
// reports on the main thread; a show reports the dismissal on the main thread.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void show() {
        // Nothing is displayed in this stub and the dismissal is posted at once; the real
        // interstitial is dismissed only when the user closes it.
        report(listener -> listener.onInterstitialDismissed(this));
    }
}
