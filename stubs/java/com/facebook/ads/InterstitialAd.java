// Stand-in for the Facebook Audience Network SDK (not served by any registry): a load fills and
// reports on the main thread; a show reports the dismissal on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final AdLoadConfig config = new AdLoadConfig(this);

    public InterstitialAd(Context context, String placementId) {
    }

    public AdLoadConfig buildLoadAdConfig() {
        return config;
    }

    public void loadAd() {
        config.load();
    }

    public boolean isAdLoaded() {
        return config.loaded;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.listener != null) {
                config.listener.onInterstitialDismissed(this);
            }
        });
    }

    @Override
    public void destroy() {
    }
}
