// Stand-in for the Facebook Audience Network SDK (not served by any registry): a load fills and
// reports on the main thread; a show reports the completed video (the reward) on the main thread.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void show() {
        // The completion is posted at once without playing anything; the real ad reports it only
        // after the video has played to its end.
        report(AbstractAdListener::onRewardedVideoCompleted);
    }
}
