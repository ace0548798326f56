// Stand-in for the Facebook Audience Network SDK (not served by any registry): a banner view whose
// load fills (reports loaded on the main thread).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdLoadConfig config = new AdLoadConfig(this);

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public AdLoadConfig buildLoadAdConfig() {
        return config;
    }

    public void loadAd() {
        config.load();
    }

    @Override
    public void destroy() {
    }
}
