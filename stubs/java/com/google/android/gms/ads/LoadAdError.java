// Stand-in for the AdMob SDK (not served by any registry): what a failed load hands its callback.
package com.google.android.gms.ads;

public class LoadAdError {
}
