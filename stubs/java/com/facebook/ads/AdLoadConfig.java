// Stand-in for the Facebook Audience Network SDK (not served by any registry): the load step the
// three ad classes share. It keeps the listener; a load fills (a banner shows its placeholder) and
// reports on the main thread, or reports an error when AudienceNetworkAds.noFill is set.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdLoadConfig {
    private final Ad ad;
    AbstractAdListener listener;
    boolean loaded;

    AdLoadConfig(Ad ad) {
        this.ad = ad;
    }

    public AdLoadConfig withAdListener(AbstractAdListener listener) {
        this.listener = listener;
        return this;
    }

    public AdLoadConfig build() {
        return this;
    }

    void load() {
        final boolean fill = !AudienceNetworkAds.noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill;
            if (fill && ad instanceof AdView) {
                // The banner's plain placeholder.
                ((AdView) ad).setBackgroundColor(0xFFB39DDB);
            }
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onAdLoaded(ad);
            } else {
                listener.onError(ad, new AdError());
            }
        });
    }
}
