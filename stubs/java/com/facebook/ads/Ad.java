// Stand-in for the Facebook Audience Network SDK (not served by any registry): what the callbacks hand back.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
