// Stand-in for the Facebook Audience Network SDK (not served by any registry): what its
// interstitial and rewarded video ads share: a load fills and reports on the main thread.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class FullScreenAd implements Ad {
    final AdLoadConfig config = new AdLoadConfig(this);

    public AdLoadConfig buildLoadAdConfig() {
        return config;
    }

    public void loadAd() {
        config.load();
    }

    public boolean isAdLoaded() {
        return config.loaded;
    }

    /** Reports the show to the listener on the main thread. */
    void report(java.util.function.Consumer<AbstractAdListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.listener != null) {
                callback.accept(config.listener);
            }
        });
    }

    @Override
    public void destroy() {
    }
}
