// Stand-in for the Facebook Audience Network SDK (not served by any registry): what a failed load
// hands onError; the app reads nothing from it.
package com.facebook.ads;

public class AdError {
}
