// Stand-in for the Facebook Audience Network SDK (not served by any registry): a banner view of its
// AdSize whose load fills (shows a plain placeholder and reports loaded on the main thread).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdLoadConfig config = new AdLoadConfig(this);
    private final AdSize size;

    /**
     * The placement ID is ignored in this stub; the real AdView loads the ad of that placement.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.size = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(size.getHeight() * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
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
