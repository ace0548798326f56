// Stand-in for the AdMob SDK (not served by any registry): the earned reward; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
