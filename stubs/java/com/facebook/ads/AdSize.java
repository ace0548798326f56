// Stand-in for the Facebook Audience Network SDK (not served by any registry): the banner size the app names.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
