// Stand-in for the Facebook Audience Network SDK (not served by any registry): holds the one switch a
// test may flip.
package com.facebook.ads;

public class AudienceNetworkAds {
    /** When set, every Audience Network load reports an error instead of filling. Default: loads fill. */
    public static boolean noFill;
}
