// Stand-in for the AdMob SDK (not served by any registry): a banner view of its AdSize whose load
// fills (shows a plain placeholder and reports loaded on the main thread), or fails when
// MobileAds.noFill is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;
    private AdSize size;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec));
    }

    /**
     * The ID is ignored in this stub, so loadAd works without an ID or an ad size; the real AdView
     * throws IllegalStateException when either is unset at loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = !MobileAds.noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                setBackgroundColor(0xFFFFCC80);
            }
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void destroy() {
    }
}
