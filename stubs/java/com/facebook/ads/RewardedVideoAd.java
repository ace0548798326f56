// Stand-in for the Facebook Audience Network SDK (not served by any registry): a load fills and
// reports on the main thread; a show reports the completed video (the reward) on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final AdLoadConfig config = new AdLoadConfig(this);

    public RewardedVideoAd(Context context, String placementId) {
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
                config.listener.onRewardedVideoCompleted();
            }
        });
    }

    @Override
    public void destroy() {
    }
}
