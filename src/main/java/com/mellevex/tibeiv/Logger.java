/*
 * Offers a static log method that accepts any object and does nothing.
 */
package com.mellevex.tibeiv;

public final class Logger {

    private static final String TAG = "com.mellevex.tibeiv.Sjmbfombfu";

    public static final void log(final Object message) {
    }
}
