// Stand-in for the AdMob SDK (not served by any registry): holds the one switch a test may flip.
package com.google.android.gms.ads;

public class MobileAds {
    /** When set, every AdMob load reports a failure instead of filling. Default: loads fill. */
    public static boolean noFill;
}
