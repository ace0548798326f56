/*
 * Gathers static constants: strings named for request methods, actions and keys, three endpoint
 * addresses, a format for numbered init keys, one cached thread pool, a minimum ad delay, boolean
 * flags and a table of short key strings.
 */
package com.mellevex.tibeiv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IConstant {


    public static final String methodGet = "get";
    public static final String initAction = "init";
    public static final String feedbackAction = "feedback";
    public static final String actionKey = "act";

    /**
     * All three endpoint constants hold the same address, so choosing one over another reaches the
     * same place.
     */
    public static final String apiUrlPrimary = "https://service.example/api.php";
    public static final String apiUrlSecondary = "https://service.example/api.php";
    public static final String apiUrlTertiary = "https://service.example/api.php";

    /**
     * A Formatter pattern: String.format(initKeyFormat, 3) gives "tibei3"; a non-integer argument
     * throws IllegalFormatConversionException.
     */
    public static final String initKeyFormat = "tibei%d";


    /**
     * One process-wide cached pool: it creates threads on demand, reuses idle ones and ends
     * threads idle for sixty seconds.
     */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Two seconds; InterstitialAdManager delays its ready notice so it arrives no sooner than this
     * after construction.
     */
    public static final long minAdDelayMillis = 2000L;
    public static final boolean featureEnabled = false;
    public static final boolean NEED_DECODE_IN = false;
    public static final String privacyPolicyUrl = "https://service.example/html/privacy.html";
    public static final String separator = ",";

    public static final String configKeyZero = "olzwsi";
    public static final String configKeyOne = "eklla";
    public static final String configKeyTwo = "vqs";
    public static final String configKeyThree = "ssz";
    public static final String configKeyFour = "z";
    public static final String configKeyFive = "rhx";
    public static final String configKeySeven = "pwpfa";
    public static final String configKeyEight = "srrhbt";
    public static final String configKeyNine = "cvtis";
    public static final boolean IS_DEBUG = false;

    /**
     * Thirty-eight entries, indexes 0 to 37; final fixes only the array reference, so elements can
     * still be reassigned.
     */
    public static final String[] keyList = {"xo",
            "wrii",
            "jbvt",
            "itv",
            "u",
            "ckjtu",
            "ongxbb",
            "aw",
            "oftau",
            "yx",
            "o",
            "sfq",
            "rvv",
            "wm",
            "txpee",
            "wdi",
            "bma",
            "dcsc",
            "h",
            "ygo",
            "edxtdx",
            "hpl",
            "zllwkv",
            "jv",
            "s",
            "sgtrhm",
            "bue",
            "ag",
            "wnihdo",
            "bzqvy",
            "hzasvd",
            "edvjz",
            "zther",
            "fw",
            "hpt",
            "mvoffk",
            "qaqgod",
            "vsl",
    };


}
