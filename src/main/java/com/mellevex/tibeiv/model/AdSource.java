/*
 * Integer codes for two ad networks: Facebook is 1 and AdMob is 2.
 */
package com.mellevex.tibeiv.model;

public interface AdSource {
    int FACEBOOK_SOURCE = 1;
    int ADMOB_SOURCE = 2;
}
