package com.mellevex.tibeiv;

/**
 * Each array is one network's pool. A load picks an entry at random, and an empty array makes the
 * loader go to the other network.
 */
public class AdUnitIds {

// Banner Ad Unit IDs
public static final String[] admobBannerIds = new String[]{
        "YOUR_ADMOB_BANNER_ID_1",
        "YOUR_ADMOB_BANNER_ID_2",
        "YOUR_ADMOB_BANNER_ID_3",
        "YOUR_ADMOB_BANNER_ID_4"
};

// Interstitial Ad Unit IDs
public static final String[] admobInterstitialIds = new String[]{
        "YOUR_ADMOB_INTERSTITIAL_ID_1",
        "YOUR_ADMOB_INTERSTITIAL_ID_2",
        "YOUR_ADMOB_INTERSTITIAL_ID_3",
        "YOUR_ADMOB_INTERSTITIAL_ID_4"
};

// Rewarded Ad Unit IDs
public static final String[] admobRewardedIds = new String[]{
        "YOUR_ADMOB_NATIVE_ID_1",
        "YOUR_ADMOB_NATIVE_ID_2",
        "YOUR_ADMOB_NATIVE_ID_3",
        "YOUR_ADMOB_NATIVE_ID_4"
};

// Banner Ad Placement IDs
public static final String[] facebookBannerIds = new String[]{
        "YOUR_FACEBOOK_BANNER_ID_1",
        "YOUR_FACEBOOK_BANNER_ID_2"
};

// Interstitial Ad Placement IDs
public static final String[] facebookInterstitialIds = new String[]{
        "YOUR_FACEBOOK_INTERSTITIAL_ID_1",
        "YOUR_FACEBOOK_INTERSTITIAL_ID_2"
};

// Rewarded Video Ad Placement IDs
public static final String[] facebookRewardedIds = new String[]{
        "YOUR_FACEBOOK_NATIVE_ID_1"
};


}
