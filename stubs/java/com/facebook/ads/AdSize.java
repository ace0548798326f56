// Stand-in for the Facebook Audience Network SDK (not served by any registry): the banner size the app
// names; its height in dp, its width the whole width it is given.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
